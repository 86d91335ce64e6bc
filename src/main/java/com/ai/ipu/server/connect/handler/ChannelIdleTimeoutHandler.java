/*
 * Turns any idle event into a channel close and passes every other user event on down the
 * pipeline.
 */
package com.ai.ipu.server.connect.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Closes the channel when the IdleStateHandler before it reports it idle.
 */
public class ChannelIdleTimeoutHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            ctx.close();
        } else {
            // Without this, later handlers would never see other user events.
            super.userEventTriggered(ctx, evt);
        }
    }
}
