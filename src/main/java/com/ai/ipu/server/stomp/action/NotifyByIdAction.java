/*
 * Pushes the msg parameter to one client, chosen by clientId, as a STOMP MESSAGE frame, and
 * reports in Chinese whether a target channel was found.
 */
package com.ai.ipu.server.stomp.action;

import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;
import io.netty.util.CharsetUtil;

public class NotifyByIdAction implements IHttpAction {

    @Override
    public IData doAction(IData params) {
        String msg = params.getString("msg");
        String clientId = params.getString("clientId");

        IData result = new DataMap();

        // A channel is present only after the client has been registered, which SubscribeProcesser
        // does when the client subscribes.
        Channel channel = NettyChannelUtil.getChannel(clientId);
        if (channel == null) {
            result.put("resultMsg", "无推送客户端");
            return result;
        }
        StompFrame messageFrame = new DefaultStompFrame(StompCommand.MESSAGE);
        byte[] body = msg.getBytes(CharsetUtil.UTF_8);
        // content-length is the UTF-8 byte count, not the character count; for example "你好" gives
        // 6.
        messageFrame.headers().set(StompHeaders.CONTENT_LENGTH, String.valueOf(body.length));
        messageFrame.content().writeBytes(body);
        // The write is asynchronous, so "success" means the frame was queued, not delivered; a
        // failed write closes the client's channel.
        channel.writeAndFlush(messageFrame).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        result.put("resultMsg", "推送成功");
        return result;
    }

}
