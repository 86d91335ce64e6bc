/*
 * Two STOMP helpers: one decodes a buffer as UTF-8 text, and one builds an ERROR frame that
 * carries a message header.
 */
package com.ai.ipu.server.stomp.util;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;
import io.netty.util.CharsetUtil;

public class NettyStompUtil {

    public static String transByteBufToString(ByteBuf buf) {
        // Reads without moving the buffer's reader index.
        return buf.toString(CharsetUtil.UTF_8);
    }

    public static StompFrame createErrorFrame(String message) {
        StompFrame errorFrame = new DefaultStompFrame(StompCommand.ERROR);
        // String.valueOf turns a null message into "null", because Netty header values cannot be
        // null.
        errorFrame.headers().set(StompHeaders.MESSAGE, String.valueOf(message));
        return errorFrame;
    }
}
