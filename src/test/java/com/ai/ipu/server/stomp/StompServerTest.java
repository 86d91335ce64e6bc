/*
 * Runs the real servers on free ports and drives them end to end. A small STOMP client over the
 * JDK WebSocket API sends frames and queues what comes back, while the HTTP client calls the
 * action endpoints. Tests share the running servers and the static registries, so after each test
 * noClientLeft polls the status action until every client and topic is gone. The last test checks
 * the idle handler alone on an embedded channel.
 */
package com.ai.ipu.server.stomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.server.connect.handler.ChannelIdleTimeoutHandler;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StompServerTest {

    static final HttpClient client = HttpClient.newHttpClient();
    static String ws;
    static String http;
    /**
     * Compared as a whole string, so the key order and spacing must match the status action's
     * output exactly.
     */
    static final String NO_CLIENT = "{\"channel_count\":0,\"topic_entity_count\":0,\"channel_entity_count\":0}";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 for both, so each server gets its own free port; no websocket path is given.
        Channel[] channels = StompServer.start(0, 0, null);
        ws = "ws://localhost:" + ((InetSocketAddress) channels[0].localAddress()).getPort() + "/";
        http = "http://localhost:" + ((InetSocketAddress) channels[1].localAddress()).getPort();
    }

    /** A STOMP client over the JDK's WebSocket: each frame the server sends is queued, then "CLOSED". */
    static class StompClient implements WebSocket.Listener {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final StringBuilder text = new StringBuilder();
        final WebSocket socket;

        StompClient(String login, String passcode) {
            // join() blocks until the handshake completes; the subprotocol asks the server for
            // STOMP 1.0.
            socket = client.newWebSocketBuilder().subprotocols("v10.stomp").buildAsync(URI.create(ws), this).join();
            // Sent right away, so the server's answer to it is the first frame queued.
            send("CONNECT\nlogin:" + login + "\npasscode:" + passcode, "");
        }

        void send(String headers, String body) {
            // The blank line ends the headers and the NUL byte ends the frame, as STOMP requires;
            // the frame goes out as one final text message.
            socket.sendText(headers + "\n\n" + body + "\0", true).join();
        }

        String next() throws InterruptedException {
            // Waits up to 5 seconds, so a missing frame fails the test instead of hanging it.
            String frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            return frame;
        }

        void subscribe(String topic) throws InterruptedException {
            // Uses the fixed subscription id sub-1, which later MESSAGE frames are matched
            // against; the receipt header makes the server confirm.
            send("SUBSCRIBE\ndestination:" + topic + "\nid:sub-1\nreceipt:r1", "");
            assertTrue(next().contains("receipt-id:r1"));
        }

        void disconnect() throws InterruptedException {
            send("DISCONNECT", "");
            // Skips any frames still queued until the close marker arrives.
            while (!next().equals("CLOSED")) {
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A frame may arrive in several parts, and only the part marked last completes it.
            text.append(data);
            if (last) {
                frames.add(text.toString());
                text.setLength(0);
            }
            // The JDK WebSocket delivers one message per request, so requesting the next one keeps
            // frames flowing.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            frames.add("CLOSED");
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Errors are queued as CLOSED too, so callers waiting in next or disconnect stop.
            frames.add("CLOSED");
        }
    }

    static StompClient connected(String login, String passcode) throws InterruptedException {
        StompClient stompClient = new StompClient(login, passcode);
        // Fails straight away unless the login was accepted.
        assertTrue(stompClient.next().startsWith("CONNECTED\nversion:1.0"));
        return stompClient;
    }

    /** The server cleans up after closed clients, maybe just after they see the close. */
    @AfterEach
    void noClientLeft() throws Exception {
        String status = get("/channelStatus").body();
        // Up to 50 tries 20 ms apart, about one second, because cleanup can lag behind the
        // client's close.
        for (int i = 0; i < 50 && !status.equals(NO_CLIENT); i++) {
            Thread.sleep(20);
            status = get("/channelStatus").body();
        }
        assertEquals(NO_CLIENT, status);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(http + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void logInAndUnhandledCommand() throws Exception {
        StompClient admin = connected("admin", "admin123");
        admin.subscribe("/topic/in");
        // Wrong passcode: the server is expected to answer with ERROR and then close.
        StompClient wrong = new StompClient("admin", "wrong");
        String error = wrong.next();
        assertTrue(error.startsWith("ERROR") && error.contains("STOMP_SERVER_AUTH_FAILED"), error);
        assertEquals("CLOSED", wrong.next());

        // BEGIN has no processor of its own, so it is expected to come back as ERROR while admin's
        // connection stays usable for the push below.
        admin.send("BEGIN\ntransaction:tx1", "");
        assertTrue(admin.next().startsWith("ERROR"));
        // The push addresses the client by the id admin, the same as its login.
        assertTrue(get("/notifyById?clientId=admin&msg=x").body().contains("推送成功"));
        admin.disconnect();
    }

    @Test
    void subscribeAndSend() throws Exception {
        StompClient admin = connected("admin", "admin123");
        StompClient guest = connected("guest", "guest123");
        admin.subscribe("/topic/news");

        // The body is two characters but 6 UTF-8 bytes, which the content-length check below
        // expects.
        guest.send("SEND\ndestination:/topic/news", "你好");
        String message = admin.next();
        assertTrue(message.startsWith("MESSAGE") && message.contains("subscription:sub-1")
                && message.contains("content-length:6") && message.endsWith("\n\n你好\0"), message);

        // After a delivered SEND, the sender is expected to get an ACK frame.
        assertTrue(guest.next().startsWith("ACK"));
        // A SEND to a topic with no subscriber is expected to end in ERROR and close the sender.
        guest.send("SEND\ndestination:/topic/nobody", "hello");
        String error = guest.next();
        assertTrue(error.startsWith("ERROR") && error.contains("NO_SUBSCRIBER"), error);
        assertEquals("CLOSED", guest.next());
        admin.disconnect();
    }

    @Test
    void unsubscribeAndDisconnect() throws Exception {
        StompClient admin = connected("admin", "admin123");
        admin.subscribe("/topic/leave");

        // Unsubscribes by the subscription id, not by the topic.
        admin.send("UNSUBSCRIBE\nid:sub-1", "");
        assertTrue(admin.next().startsWith("UNSUBSCRIBE"));
        // With its only subscriber gone, the topic is dropped, so the push finds no topic.
        assertTrue(get("/notifyByTopic?topic=/topic/leave&msg=x").body().contains("无推送主题"));
        admin.disconnect();
    }

    @Test
    void httpActions() throws Exception {
        StompClient admin = connected("admin", "admin123");
        admin.subscribe("/topic/push");
        String status = get("/channelStatus").body();
        // One channel and one topic while admin is subscribed.
        assertTrue(status.contains("\"channel_entity_count\":1") && status.contains("\"topic_entity_count\":1"), status);

        assertTrue(get("/notifyByTopic?topic=/topic/push&msg=hi").body().contains("推送成功"));
        assertTrue(admin.next().endsWith("\n\nhi\0"));
        // Without the topic parameter, the action's exception becomes a 500 whose message names
        // topic.
        HttpResponse<String> noTopic = get("/notifyByTopic?msg=hi");
        assertEquals(500, noTopic.statusCode());
        assertTrue(noTopic.body().contains("topic"));
        // An unregistered path gets a 404 from the handler itself.
        assertEquals(404, get("/nothing").statusCode());
        assertTrue(get("/notifyById?clientId=nobody&msg=x").body().contains("无推送客户端"));

        // The same action by form-encoded POST, so its parameters come from the body instead of
        // the query.
        HttpRequest notifyById = HttpRequest.newBuilder(URI.create(http + "/notifyById"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("clientId=admin&msg=direct")).build();
        assertTrue(client.send(notifyById, HttpResponse.BodyHandlers.ofString()).body().contains("推送成功"));
        assertTrue(admin.next().endsWith("\n\ndirect\0"));
        // The pushes must leave admin's connection open: it can still send, and receive its own
        // message on its subscription.
        admin.send("SEND\ndestination:/topic/push", "still open");
        assertTrue(admin.next().endsWith("still open\0"));
        admin.disconnect();
    }

    @Test
    void idleChannelIsClosed() {
        // No real idle timing is needed: firing the event directly must close the channel.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelIdleTimeoutHandler());
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
    }
}
