/*
 * Keeps the process-wide registry from topic to subscribers and delivers published events to them.
 * subscribe and unsubscribe change a topic's inner map inside ConcurrentHashMap compute calls, so
 * creating a topic with its first subscriber and dropping it with its last are atomic per topic.
 * publish calls each subscriber's own SubscriberEvent with the publisher's context. It then hands
 * the publisher event the array of receivers that were called.
 */
package com.ai.ipu.server.connect.ps;

import com.ai.ipu.server.connect.ps.impl.Subscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The topic -> subscribers registry: one subscriber a client a topic; a topic left with no subscriber is dropped.
 */
public class PubAndSubTool {

    /**
     * Topic to (client id to subscriber); a topic key exists only while it has at least one
     * subscriber.
     */
    private static final Map<String, Map<String, Subscriber>> topicSubscribers = new ConcurrentHashMap<>();

    public static void subscribe(String topic, String clientId, String subscriberId, SubscriberEvent<?> event) {
        topicSubscribers.compute(topic, (key, subscribers) -> {
            Map<String, Subscriber> result = subscribers == null ? new ConcurrentHashMap<>() : subscribers;
            // A second subscribe by the same client on a topic replaces the first, so only the
            // newest subscription id stays.
            result.put(clientId, new Subscriber(clientId, subscriberId, event));
            return result;
        });
    }

    public static void unsubscribe(String topic, String clientId) {
        topicSubscribers.computeIfPresent(topic, (key, subscribers) -> {
            subscribers.remove(clientId);
            // Returning null from computeIfPresent removes the topic key, so an emptied topic
            // disappears from the registry.
            return subscribers.isEmpty() ? null : subscribers;
        });
    }

    public static void cleanSubscriber(List<String> topics, String clientId) {
        for (String topic : topics) {
            unsubscribe(topic, clientId);
        }
    }

    public static boolean isExistSubscriber(String topic) {
        return topicSubscribers.containsKey(topic);
    }

    public static int getTopicCount() {
        return topicSubscribers.size();
    }

    @SuppressWarnings("unchecked")
    public static <T> void publish(String topic, PublisherEvent<T> publisherEvent) {
        // An unknown topic gives an empty map: no subscriber callback runs, and the publisher
        // callback gets an empty array.
        Map<String, Subscriber> subscribers = topicSubscribers.getOrDefault(topic, Map.of());
        // A fixed snapshot, so the callbacks work over one set even if subscriptions change
        // meanwhile, and the same set is passed to the publisher.
        Subscriber[] receivers = subscribers.values().toArray(new Subscriber[0]);
        for (Subscriber receiver : receivers) {
            ((SubscriberEvent<T>) receiver.getEvent()).callback(publisherEvent.context, receiver, topic);
        }
        // Runs only after every subscriber callback has returned.
        publisherEvent.callback(topic, receivers);
    }

    public abstract static class PublisherEvent<T> {

        /**
         * Handed unchanged to every subscriber's callback.
         */
        private final T context;

        public PublisherEvent(T context) {
            this.context = context;
        }

        public abstract void callback(String topic, ISubscriber... subscribers);
    }

    public abstract static class SubscriberEvent<T> {

        public abstract void callback(T context, ISubscriber subscriber, String topic);
    }
}
