package com.ai.ipu.server.connect.ps;

/**
 * The view of a subscriber that publish callbacks receive.
 */
public interface ISubscriber {

    /** the client id */
    String getId();

    /** the STOMP subscription id */
    String getSubscriberId();
}
