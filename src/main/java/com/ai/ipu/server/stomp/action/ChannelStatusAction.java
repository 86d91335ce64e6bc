/*
 * Answers an HTTP status request with three counts: channels seen by the metrics collector,
 * entries in the client-id-to-channel map, and topics known to the publish/subscribe registry.
 */
package com.ai.ipu.server.stomp.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.connect.metrics.ServerMetricsCollector;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class ChannelStatusAction implements IHttpAction {

    @Override
    public IData doAction(IData params) {
        IData result = new DataMap();
        result.put("channel_count", ServerMetricsCollector.getChannelCount());
        result.put("channel_entity_count", NettyChannelUtil.getClientChannelMapped().size());
        result.put("topic_entity_count", PubAndSubTool.getTopicCount());
        return result;
    }
}
