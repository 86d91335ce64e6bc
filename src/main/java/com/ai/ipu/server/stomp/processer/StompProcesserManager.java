/*
 * Maps each STOMP command to one shared processor instance. The processors are created once when
 * the class loads and reused for every frame on every channel.
 */
package com.ai.ipu.server.stomp.processer;

import io.netty.handler.codec.stomp.StompCommand;

public class StompProcesserManager {

    private static final IStompProcesser connectProcesser = new ConnectProcesser();
    private static final IStompProcesser subscribeProcesser = new SubscribeProcesser();
    private static final IStompProcesser unsubscribeProcesser = new UnsubscribeProcesser();
    private static final IStompProcesser sendProcesser = new SendProcesser();
    private static final IStompProcesser disconnectProcesser = new DisconnectProcesser();
    private static final IStompProcesser errorProcesser = new ErrorProcesser();

    public static IStompProcesser getProcesser(StompCommand command) {
        switch (command) {
            case CONNECT:
            // STOMP is the newer protocol's alternative name for CONNECT, so both log in the same
            // way.
            case STOMP:
                return connectProcesser;
            case SUBSCRIBE:
                return subscribeProcesser;
            case UNSUBSCRIBE:
                return unsubscribeProcesser;
            case SEND:
                return sendProcesser;
            case DISCONNECT:
                return disconnectProcesser;
            default:
                // Any other command, such as BEGIN or ACK, goes to the error processor.
                return errorProcesser;
        }
    }
}
