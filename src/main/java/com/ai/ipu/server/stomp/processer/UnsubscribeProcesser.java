/*
 * Handles UNSUBSCRIBE by working out the topic from the destination header or from the
 * subscription id. It then removes the client from that topic in PubAndSubTool and from the
 * channel's own topic list, and replies with an UNSUBSCRIBE frame.
 */
package com.ai.ipu.server.stomp.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.connect.ps.PubAndSubTool;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.stomp.util.StompNettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;

public class UnsubscribeProcesser implements IStompProcesser {

    private static final ILogger log = IpuLoggerFactory.createLogger(UnsubscribeProcesser.class);

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) {

        String topic = frame.headers().getAsString(StompHeaders.DESTINATION);
        String receipt = frame.headers().getAsString(StompHeaders.RECEIPT);
        String id = frame.headers().getAsString(StompHeaders.ID);
        log.debug("[取消订阅unsubscribe]:{destination:" + topic + ",receipt:" + receipt + ",id:" + id + "}");

        Channel channel = ctx.channel();
        String clientId = NettyAttrUtil.takeClientId(channel);
        // Clients that send only an id have their topic resolved from the mapping stored by
        // SubscribeProcesser; that mapping is removed in the same step.
        if (topic == null) {
            topic = StompNettyAttrUtil.removeSubscription(channel, id);
        }
        // Unsubscribing is keyed by client id and topic, not by subscription id.
        PubAndSubTool.unsubscribe(topic, clientId);
        // Keeps the channel's topic list in step with the registry, so channelInactive does not
        // try to clean this topic again.
        StompNettyAttrUtil.removeTopic(channel, topic);
        return new DefaultStompFrame(StompCommand.UNSUBSCRIBE);
    }
}
