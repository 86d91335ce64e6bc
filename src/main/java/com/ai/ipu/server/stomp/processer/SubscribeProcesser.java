/*
 * Handles SUBSCRIBE. It registers the channel under the client id saved at CONNECT and records the
 * subscription id to topic mapping on the channel. It then adds the client to the topic in
 * PubAndSubTool, together with the shared subscriberEvent. That event later turns each published
 * message into a MESSAGE frame for the subscriber's channel. A RECEIPT frame is returned.
 */
package com.ai.ipu.server.stomp.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.ps.ISubscriber;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;
import com.ai.ipu.server.stomp.util.StompNettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;
import io.netty.util.CharsetUtil;

import java.util.Random;

public class SubscribeProcesser implements IStompProcesser {

    private static final ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) {

        String topic = frame.headers().getAsString(StompHeaders.DESTINATION);
        String receipt = frame.headers().getAsString(StompHeaders.RECEIPT);
        String subscriberId = frame.headers().getAsString(StompHeaders.ID);
        log.debug("[订阅subscribe]:{destination:" + topic + ",receipt:" + receipt + ",id:" + subscriberId + "}");

        Channel channel = ctx.channel();
        String clientId = NettyAttrUtil.takeClientId(channel);

        // Registration here is what lets NotifyByIdAction and subscriberEvent find this channel by
        // client id.
        NettyChannelUtil.registerClientId(clientId, ctx.channel());
        // Keeping the id-to-topic mapping on the channel lets UNSUBSCRIBE work with only an id,
        // and lets channelInactive find the topics to clean up.
        StompNettyAttrUtil.addTopic(channel, subscriberId, topic);
        PubAndSubTool.subscribe(topic, clientId, subscriberId, subscriberEvent);
        StompFrame stompFrame = new DefaultStompFrame(StompCommand.RECEIPT);
        // receipt-id is set only when the client asked for a receipt.
        if (receipt != null) {
            stompFrame.headers().set(StompHeaders.RECEIPT_ID, receipt);
        }
        return stompFrame;
    }

    /**
     * One event object per processor instance, shared by every subscription made through that
     * instance.
     */
    private PubAndSubTool.SubscriberEvent<?> subscriberEvent = new PubAndSubTool.SubscriberEvent<String>() {
        // The fixed seed 47 makes a new instance produce the same message-id sequence each time.
        private Random random = new Random(47);

        @Override
        public void callback(String context, ISubscriber subscriber, String topic) {
            String clientId = subscriber.getId();
            // The channel is looked up by client id, so a client that reconnected gets the message
            // on its newest registered channel.
            Channel channel = NettyChannelUtil.getChannel(clientId);

            // Messages for channels that are no longer active or open are dropped without notice.
            if (channel.isActive() && channel.isOpen()) {
                StompFrame messageFrame = new DefaultStompFrame(StompCommand.MESSAGE);

                // content-length counts bytes, not characters
                byte[] body = context.getBytes(CharsetUtil.UTF_8);
                messageFrame.headers().set(StompHeaders.DESTINATION, topic);
                // The subscription header echoes the id the client gave in its SUBSCRIBE frame.
                messageFrame.headers().set(StompHeaders.SUBSCRIPTION, subscriber.getSubscriberId());
                // message-id is a random number from 0 to 99998, so two messages can share an id.
                messageFrame.headers().set(StompHeaders.MESSAGE_ID, String.valueOf(random.nextInt(99999)));
                messageFrame.headers().set(StompHeaders.CONTENT_LENGTH, String.valueOf(body.length));
                messageFrame.content().writeBytes(body);
                
                channel.writeAndFlush(messageFrame);
            }
        }
    };
}
