/*
 * Holds one subscription in PubAndSubTool as three fixed values: the client id, the STOMP
 * subscription id, and the event that publish calls for it.
 */
package com.ai.ipu.server.connect.ps.impl;

import com.ai.ipu.server.connect.ps.ISubscriber;
import com.ai.ipu.server.connect.ps.PubAndSubTool;

public class Subscriber implements ISubscriber {

    private final String id;
    private final String subscriberId;
    /**
     * Wildcard type; publish casts it to the publisher's context type before calling it.
     */
    private final PubAndSubTool.SubscriberEvent<?> event;

    public Subscriber(String id, String subscriberId, PubAndSubTool.SubscriberEvent<?> event) {
        this.id = id;
        this.subscriberId = subscriberId;
        this.event = event;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSubscriberId() {
        return subscriberId;
    }

    public PubAndSubTool.SubscriberEvent<?> getEvent() {
        return event;
    }
}
