/*
 * Wraps a topic name fixed at construction.
 */
package com.ai.ipu.server.connect.ps.impl;

public class Publisher {

    private final String topic;

    public Publisher(String topic) {
        this.topic = topic;
    }
}
