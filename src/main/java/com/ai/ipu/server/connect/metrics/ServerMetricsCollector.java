/*
 * Counts open channels in one process-wide counter, raised and lowered by StompMetricsHandler.
 */
package com.ai.ipu.server.connect.metrics;

import java.util.concurrent.atomic.AtomicInteger;

public class ServerMetricsCollector {

    /**
     * Atomic because channel events arrive on several event-loop threads.
     */
    private static final AtomicInteger channelCount = new AtomicInteger();

    public static void channelOpened() {
        channelCount.incrementAndGet();
    }

    public static void channelClosed() {
        channelCount.decrementAndGet();
    }

    public static int getChannelCount() {
        return channelCount.get();
    }
}
