/*
 * Stores a client id on a Netty channel as an attribute, so later handlers can tell which client
 * the channel belongs to.
 */
package com.ai.ipu.server.connect.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class NettyAttrUtil {

    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

    public static void saveClientId(Channel channel, String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String takeClientId(Channel channel) {
        // Null if saveClientId was never called on this channel.
        return channel.attr(CLIENT_ID).get();
    }
}
