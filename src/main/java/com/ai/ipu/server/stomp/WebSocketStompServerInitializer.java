/*
 * Builds the Netty pipeline for each accepted connection so that STOMP runs inside WebSocket text
 * frames. Inbound bytes pass through idle detection, HTTP decoding and aggregation for the upgrade
 * request, and WebSocket protocol handling. They then pass through an adapter that unwraps text
 * frames into buffers, then STOMP decoding and aggregation, metrics, and finally
 * StompServerHandler. Frames written by that handler travel back through the STOMP encoder and the
 * adapter that wraps buffers into text frames. Handler order matters because each stage consumes
 * the message type the previous one produces.
 */
package com.ai.ipu.server.stomp;

import com.ai.ipu.server.connect.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.server.stomp.handler.StompServerHandler;
import com.ai.ipu.server.stomp.metrics.StompMetricsHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.stomp.StompSubframeAggregator;
import io.netty.handler.codec.stomp.StompSubframeDecoder;
import io.netty.handler.codec.stomp.StompSubframeEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;

public class WebSocketStompServerInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Sub-protocols offered to clients during the WebSocket handshake, as one comma-separated
     * string.
     */
    private final String STOMP_SUBPROTOCOL_CSV_LIST = "v10.stomp, v11.stomp";
    /**
     * One limit in bytes, shared by the HTTP aggregator, the WebSocket frame size and the STOMP
     * aggregator.
     */
    private final int maxFrameSize = 65536;

    private String websocketPath;

    /**
     * A channel that reads nothing for 300 seconds raises a reader-idle event; a value of 0 for
     * the writer and all-idle times disables those checks in IdleStateHandler.
     */
    private int readerIdleTimeSeconds = 5 * 60;
    private int writerIdleTimeSeconds = 0;
    private int allIdleTimeSeconds = 0;

    public WebSocketStompServerInitializer(String websocketPath) {
        // A null path falls back to the root, so the handshake is then expected at "/".
        this.websocketPath = websocketPath == null ? "/" : websocketPath;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("idleTimeout", new IdleStateHandler(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds));
        // Placed directly behind IdleStateHandler so that it is the next handler to see the idle
        // events fired there.
        pipeline.addAfter("idleTimeout", "idleEvent", new ChannelIdleTimeoutHandler());

        pipeline.addLast("httpCodec", new HttpServerCodec());
        pipeline.addLast("httpAggregator", new HttpObjectAggregator(maxFrameSize));

        // The false argument turns off WebSocket extensions; frames above maxFrameSize are
        // rejected.
        pipeline.addLast("websocketHandler", new WebSocketServerProtocolHandler(websocketPath, STOMP_SUBPROTOCOL_CSV_LIST, false, maxFrameSize));
        // These two adapters let the STOMP codecs work on plain ByteBufs instead of WebSocket
        // frames.
        pipeline.addLast("websocket2BytebufDecoder", new WebSocketFrameToByteBufDecoder());
        pipeline.addLast("bytebuf2WebsocketEncoder", new ByteBufToWebSocketFrameEncoder());

        pipeline.addLast("stompDecoder", new StompSubframeDecoder());
        pipeline.addLast("stompEncoder", new StompSubframeEncoder());
        // Joins the header subframe and content subframes into one full StompFrame, the only type
        // StompServerHandler accepts.
        pipeline.addLast("stompAggregator", new StompSubframeAggregator(maxFrameSize));

        pipeline.addLast("stompMetrics", new StompMetricsHandler());
        pipeline.addLast("stomphandler", new StompServerHandler());
    }

    static class WebSocketFrameToByteBufDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

        @Override
        protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame msg, List<Object> out) throws Exception {
            // retain() is needed because MessageToMessageDecoder releases the incoming frame after
            // decode; without it the buffer passed on would already be freed.
            out.add(msg.content().retain());
        }

    }

    static class ByteBufToWebSocketFrameEncoder extends MessageToMessageEncoder<ByteBuf> {
        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuf bb, List<Object> out) throws Exception {
            TextWebSocketFrame result = new TextWebSocketFrame();
            // Copies the readable bytes of the encoded STOMP buffer into a new text frame; the
            // encoder base class releases bb afterwards.
            result.content().writeBytes(bb);
            out.add(result);
        }
    }
}
