/*
 * Answers DISCONNECT with a DISCONNECT frame; StompServerHandler closes the channel after writing
 * it.
 */
package com.ai.ipu.server.stomp.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;

public class DisconnectProcesser implements IStompProcesser {

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) {
        return new DefaultStompFrame(StompCommand.DISCONNECT);
    }
}
