/*
 * Keeps ServerMetricsCollector's channel count in step with channel activation and deactivation,
 * then passes each event on.
 */
package com.ai.ipu.server.stomp.metrics;

import com.ai.ipu.server.connect.metrics.ServerMetricsCollector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class StompMetricsHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ServerMetricsCollector.channelOpened();
        // Calling super forwards the event, so later handlers still see it.
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ServerMetricsCollector.channelClosed();
        super.channelInactive(ctx);
    }
}
