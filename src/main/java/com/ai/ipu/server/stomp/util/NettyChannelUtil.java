/*
 * Process-wide map from client id to channel, which lets code look up a client's channel by its
 * id.
 */
package com.ai.ipu.server.stomp.util;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NettyChannelUtil {

    private static final Map<String, Channel> clientChannelMapped = new ConcurrentHashMap<>();

    public static void registerClientId(String clientId, Channel channel) {
        // Registering the same id again replaces the earlier channel.
        clientChannelMapped.put(clientId, channel);
    }

    public static void unregisterClientId(String clientId) {
        // ConcurrentHashMap rejects null keys, hence the null guards here and in getChannel.
        if (clientId != null) {
            clientChannelMapped.remove(clientId);
        }
    }

    public static Channel getChannel(String clientId) {
        return clientId == null ? null : clientChannelMapped.get(clientId);
    }

    public static Map<String, Channel> getClientChannelMapped() {
        // Returns the live map itself, so changes made through it change the registry.
        return clientChannelMapped;
    }
}
