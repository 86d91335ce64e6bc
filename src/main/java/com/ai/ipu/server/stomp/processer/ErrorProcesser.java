/*
 * Handles an ERROR frame sent by a client by logging its message header and body as text, then
 * replying with an empty ERROR frame. StompServerHandler closes the channel after that reply is
 * written.
 */
package com.ai.ipu.server.stomp.processer;

import com.ai.ipu.server.stomp.util.NettyStompUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for the ERROR command; its reply carries no headers or body.
 */
public class ErrorProcesser implements IStompProcesser {

    private static final Logger log = LoggerFactory.getLogger(ErrorProcesser.class);

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) throws Exception {

        // The message header may be absent, in which case null is logged.
        String message = frame.headers().getAsString(StompHeaders.MESSAGE);
        String context = NettyStompUtil.transByteBufToString(frame.content());
        log.error("[error context]:{message:" + message + ",context:" + context + "}");

        return new DefaultStompFrame(StompCommand.ERROR);
    }
}
