/*
 * Publishes the msg parameter to every subscriber of a topic through PubAndSubTool, and reports in
 * Chinese whether the topic had any subscribers.
 */
package com.ai.ipu.server.stomp.action;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.ps.ISubscriber;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class NotifyByTopicAction implements IHttpAction {

    @Override
    public IData doAction(IData params) {
        String msg = params.getString("msg");
        String topic = params.getString("topic");
        if (StringUtil.isEmpty(topic)) {
            IpuUtility.error("参数topic不能为空");
        }
        IData result = new DataMap();
        // Publishing happens only when the topic has at least one subscriber; otherwise the result
        // says there is no topic to push to.
        if (!PubAndSubTool.isExistSubscriber(topic)) {
            result.put("resultMsg", "无推送主题");
        }
        else {
            // The publisher-side callback is empty, so nothing more happens here once publish has
            // been called.
            PubAndSubTool.PublisherEvent<?> publisherEvent = new PubAndSubTool.PublisherEvent<String>(msg) {

                @Override
                public void callback(String topic, ISubscriber... subscribers) {
                }
            };
            PubAndSubTool.publish(topic, publisherEvent);
            result.put("resultMsg", "推送成功");
        }
        return result;
    }

}
