/*
 * Handles SEND by reading the destination header as the topic and the body as text. A topic with
 * no subscribers is rejected with the NO_SUBSCRIBER error code. Otherwise the body is published to
 * the topic and an ACK frame is returned to the sender.
 */
package com.ai.ipu.server.stomp.processer;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.ps.ISubscriber;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ai.ipu.server.connect.ps.impl.Publisher;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.stomp.util.NettyStompUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendProcesser implements IStompProcesser {

    private static final Logger log = LoggerFactory.getLogger(SendProcesser.class);

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) throws Exception {

        String topic = frame.headers().getAsString(StompHeaders.DESTINATION);
        // content-length is read only for the log line; the body length used is that of the
        // aggregated frame content.
        String contentLength = frame.headers().getAsString(StompHeaders.CONTENT_LENGTH);
        String context = NettyStompUtil.transByteBufToString(frame.content());
        log.debug("[发送消息send]:{destination:" + topic + ",context:" + context + ",contentLength:" + contentLength + "}");

        // The client id saved at CONNECT is used only in the error arguments.
        String clientId = NettyAttrUtil.takeClientId(ctx.channel());
        // The subscriber check comes before publishing, so a message is never published to a topic
        // without subscribers.
        if (!PubAndSubTool.isExistSubscriber(topic)) {
            IpuUtility.errorCode("NO_SUBSCRIBER", new String[]{clientId, topic});
        }

        new Publisher(topic);
        // The publisher-side callback is empty; all work happens in the subscribers' callbacks.
        PubAndSubTool.PublisherEvent<?> publisherEvent = new PubAndSubTool.PublisherEvent<String>(context) {

            @Override
            public void callback(String topic, ISubscriber... subscribers) {
            }
        };
        PubAndSubTool.publish(topic, publisherEvent);

        // The ACK reply is returned for every accepted publish.
        return new DefaultStompFrame(StompCommand.ACK);
    }
}
