/*
 * Final inbound handler for complete STOMP frames. It asks StompProcesserManager for the processor
 * that matches the frame's command, then writes back the frame that processor returns. When the
 * channel closes, it removes the client's channel registration and the client's topic
 * subscriptions. Any exception becomes an ERROR frame, after which the channel is closed.
 */
package com.ai.ipu.server.stomp.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.stomp.processer.IStompProcesser;
import com.ai.ipu.server.stomp.processer.StompProcesserManager;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;
import com.ai.ipu.server.stomp.util.NettyStompUtil;
import com.ai.ipu.server.stomp.util.StompNettyAttrUtil;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.stomp.StompFrame;

import java.util.List;

public class StompServerHandler extends SimpleChannelInboundHandler<StompFrame> {

    private static ILogger log = IpuLoggerFactory.createLogger(StompServerHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, StompFrame frame) throws Exception {
        // The processor is chosen only by the frame's command; see the processer package for each
        // command's reply.
        IStompProcesser stompProcesser = StompProcesserManager.getProcesser(frame.command());
        StompFrame returnFrame = stompProcesser.process(ctx, frame);
        // For DISCONNECT and ERROR commands the channel is closed once the reply has been written.
        switch (frame.command()) {
            case DISCONNECT:
                ctx.writeAndFlush(returnFrame).addListener(ChannelFutureListener.CLOSE);
                break;
            case ERROR:
                ctx.writeAndFlush(returnFrame).addListener(ChannelFutureListener.CLOSE);
                break;
            default:
        }
        // For other commands the channel stays open, and it is closed only if the write fails.
        ctx.writeAndFlush(returnFrame).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The client id is the one ConnectProcesser saved on this channel.
        String clientId = NettyAttrUtil.takeClientId(ctx.channel());
        NettyChannelUtil.unregisterClientId(clientId);
        List<String> topicList = StompNettyAttrUtil.takeTopics(ctx.channel());
        // Topics recorded by SubscribeProcesser are removed for this client, so publishes no
        // longer try to reach the closed channel.
        PubAndSubTool.cleanSubscriber(topicList, clientId);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
        log.error("[异常信息]:" + e.getMessage());
        // The exception's message becomes the text of the ERROR frame sent to the client.
        StompFrame errorFrame = NettyStompUtil.createErrorFrame(e.getMessage());
        ctx.writeAndFlush(errorFrame).addListener(ChannelFutureListener.CLOSE);
    }

}
