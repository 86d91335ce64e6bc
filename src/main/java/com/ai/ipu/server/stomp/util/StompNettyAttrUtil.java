package com.ai.ipu.server.stomp.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.List;

public class StompNettyAttrUtil {

    private static final AttributeKey<List<String>> TOPICS = AttributeKey.valueOf("stompTopics");

    public static void addTopic(Channel channel, String topic) {
        channel.attr(TOPICS).setIfAbsent(new ArrayList<>());
        channel.attr(TOPICS).get().add(topic);
    }

    public static void removeTopic(Channel channel, String topic) {
        takeTopics(channel).remove(topic);
    }

    public static List<String> takeTopics(Channel channel) {
        List<String> topics = channel.attr(TOPICS).get();
        return topics == null ? new ArrayList<>() : topics;
    }
}
