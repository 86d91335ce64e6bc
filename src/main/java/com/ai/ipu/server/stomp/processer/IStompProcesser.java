/*
 * Handles one STOMP frame from a channel and returns a frame.
 */
package com.ai.ipu.server.stomp.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.StompFrame;

public interface IStompProcesser {

    StompFrame process(ChannelHandlerContext ctx, StompFrame frame) throws Exception;
}
