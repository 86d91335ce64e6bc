package com.ai.ipu.server.stomp.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

public class NotifyByIdAction implements IHttpAction {

    @Override
    public IData doAction(IData params) {
        String msg = params.getString("msg");
        String clientId = params.getString("clientId");

        IData result = new DataMap();

        Channel channel = NettyChannelUtil.getChannel(clientId);
        channel.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        result.put("resultMsg", "推送成功");
        return result;
    }

}
