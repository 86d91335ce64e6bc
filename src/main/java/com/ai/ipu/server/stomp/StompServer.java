/*
 * Starts two Netty servers that share one pair of event-loop groups. One server's pipeline comes
 * from WebSocketStompServerInitializer; the other aggregates HTTP requests and hands them to
 * HttpActionHandler with three registered actions. start binds both, waits until each is bound and
 * returns their channels. main parses optional ports and a path, then blocks until the STOMP
 * channel closes.
 */
package com.ai.ipu.server.stomp;

import com.ai.ipu.server.connect.action.HttpActionHandler;
import com.ai.ipu.server.connect.action.IHttpAction;
import com.ai.ipu.server.stomp.action.ChannelStatusAction;
import com.ai.ipu.server.stomp.action.NotifyByIdAction;
import com.ai.ipu.server.stomp.action.NotifyByTopicAction;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the STOMP-over-WebSocket server and the HTTP action server: [stompPort [httpPort [websocketPath]]].
 */
public class StompServer {

    private static final Logger log = LoggerFactory.getLogger(StompServer.class);

    public static void main(String[] args) throws Exception {
        // Defaults are ports 8080 and 8081; a non-numeric argument throws NumberFormatException.
        int stompPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        String websocketPath = args.length > 2 ? args[2] : null;
        // Blocks only on the STOMP channel, so closing the HTTP channel alone does not end main.
        start(stompPort, httpPort, websocketPath)[0].closeFuture().sync();
    }

    /** Binds both servers and returns their channels: the STOMP one, then the HTTP one. */
    public static Channel[] start(int stompPort, int httpPort, String websocketPath) throws InterruptedException {
        // Keys are the exact request paths HttpActionHandler matches, with no query string.
        Map<String, IHttpAction> actions = new HashMap<>();
        actions.put("/channelStatus", new ChannelStatusAction());
        actions.put("/notifyById", new NotifyByIdAction());
        actions.put("/notifyByTopic", new NotifyByTopicAction());

        // One boss thread accepts connections for both server channels, and the default-sized
        // worker group serves every accepted channel of both.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        Channel stompChannel = bind(bossGroup, workerGroup, stompPort, new WebSocketStompServerInitializer(websocketPath));
        // Port 0 binds a free port chosen by the system; the returned channel's localAddress tells
        // which one.
        Channel httpChannel = bind(bossGroup, workerGroup, httpPort, new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel ch) {
                // Each connection gets a new handler chain, but all of them share the same actions
                // map. The aggregator refuses request bodies over 65536 bytes before they reach
                // the handler.
                ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new HttpActionHandler(actions));
            }
        });
        log.info("STOMP over WebSocket listening on " + stompChannel.localAddress() + ", HTTP actions on " + httpChannel.localAddress());
        return new Channel[]{stompChannel, httpChannel};
    }

    private static Channel bind(EventLoopGroup bossGroup, EventLoopGroup workerGroup, int port, ChannelHandler initializer)
            throws InterruptedException {
        // sync() waits for the bind and rethrows its failure, such as a port already in use, to
        // the caller.
        return new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(initializer).bind(port).sync().channel();
    }
}
