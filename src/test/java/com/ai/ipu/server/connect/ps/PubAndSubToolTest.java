/*
 * Exercises the registry's rules on shared static state, so topic counts are checked relative to
 * the count found at the start.
 */
package com.ai.ipu.server.connect.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PubAndSubToolTest {

    @Test
    void oneSubscriberAClientATopicAndEmptyTopicsDropped() {
        // Other tests may leave topics behind, so later counts are offsets from this value.
        int topics = PubAndSubTool.getTopicCount();
        List<String> received = new ArrayList<>();
        PubAndSubTool.SubscriberEvent<String> event = new PubAndSubTool.SubscriberEvent<String>() {
            @Override
            public void callback(String context, ISubscriber subscriber, String topic) {
                received.add(subscriber.getId() + "/" + subscriber.getSubscriberId() + ":" + context);
            }
        };
        PubAndSubTool.subscribe("/rule/a", "c1", "s1", event);
        // Replaces c1's s1 subscription on /rule/a, so the publish below must not reach s1.
        PubAndSubTool.subscribe("/rule/a", "c1", "s2", event);
        PubAndSubTool.subscribe("/rule/a", "c2", "s3", event);
        PubAndSubTool.subscribe("/rule/b", "c1", "s4", event);
        // Four subscribe calls but only two new topics, /rule/a and /rule/b.
        assertEquals(topics + 2, PubAndSubTool.getTopicCount());

        PubAndSubTool.publish("/rule/a", new PubAndSubTool.PublisherEvent<String>("m") {
            @Override
            public void callback(String topic, ISubscriber... subscribers) {
            }
        });
        received.sort(null);
        // Sorted because delivery order follows map iteration; only c1's latest id s2 and c2's s3
        // receive m.
        assertEquals(List.of("c1/s2:m", "c2/s3:m"), received);

        PubAndSubTool.unsubscribe("/rule/a", "c1");
        // c2 still subscribes to /rule/a, so the topic stays.
        assertTrue(PubAndSubTool.isExistSubscriber("/rule/a"));
        PubAndSubTool.cleanSubscriber(List.of("/rule/a", "/rule/b"), "c2");
        // Removing c2 empties /rule/a, so it is dropped, while /rule/b, where c2 never subscribed,
        // keeps c1.
        assertFalse(PubAndSubTool.isExistSubscriber("/rule/a"));
        assertTrue(PubAndSubTool.isExistSubscriber("/rule/b"));
        PubAndSubTool.cleanSubscriber(List.of("/rule/b"), "c1");
        assertEquals(topics, PubAndSubTool.getTopicCount());
    }
}
