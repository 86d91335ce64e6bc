/*
 * Tracks two per-channel attributes, each created on first use. One is the list of topics the
 * channel subscribed to; the other maps its subscription ids to topics.
 */
package com.ai.ipu.server.stomp.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StompNettyAttrUtil {

    private static final AttributeKey<List<String>> TOPICS = AttributeKey.valueOf("stompTopics");
    private static final AttributeKey<Map<String, String>> SUBSCRIPTIONS = AttributeKey.valueOf("stompSubscriptions");

    public static void addTopic(Channel channel, String id, String topic) {
        // setIfAbsent creates the list only on first use, so later calls add to the same list.
        channel.attr(TOPICS).setIfAbsent(new ArrayList<>());
        // A list, so subscribing twice to one topic records that topic twice.
        channel.attr(TOPICS).get().add(topic);
        channel.attr(SUBSCRIPTIONS).setIfAbsent(new HashMap<>());
        channel.attr(SUBSCRIPTIONS).get().put(id, topic);
    }

    public static String removeSubscription(Channel channel, String id) {
        Map<String, String> subscriptions = channel.attr(SUBSCRIPTIONS).get();
        // Null when the channel has no subscriptions or the id is unknown; otherwise the topic
        // that the id was for.
        return subscriptions == null ? null : subscriptions.remove(id);
    }

    public static void removeTopic(Channel channel, String topic) {
        takeTopics(channel).remove(topic);
    }

    public static List<String> takeTopics(Channel channel) {
        List<String> topics = channel.attr(TOPICS).get();
        // With no list stored yet, a new empty list is returned but not stored, so adding to it
        // changes nothing on the channel.
        return topics == null ? new ArrayList<>() : topics;
    }
}
