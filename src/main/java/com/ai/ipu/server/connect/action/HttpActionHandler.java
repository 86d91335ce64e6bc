/*
 * Serves the HTTP side of the server by routing each aggregated request on its decoded path to one
 * IHttpAction from the map given at construction. Query-string parameters are gathered first, then
 * form-encoded body parameters, into one IData that the action receives. The IData the action
 * returns is written back as JSON with Gson. A missing action, a success and a RuntimeException
 * all go through answer, which writes one response and then closes the connection.
 */
package com.ai.ipu.server.connect.action;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.google.gson.Gson;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

/**
 * Calls the action that the request path names, with the query-string and form-encoded parameters,
 * and answers its result as JSON.
 */
public class HttpActionHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Shared by every handler instance; a built Gson instance is thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * Path to action, for example "/notifyById"; keys must equal the path exactly, without the
     * query string.
     */
    private final Map<String, IHttpAction> actions;

    public HttpActionHandler(Map<String, IHttpAction> actions) {
        this.actions = actions;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        QueryStringDecoder uri = new QueryStringDecoder(request.uri());
        // path() drops the query, so "/notifyById?clientId=a&msg=x" looks up "/notifyById".
        IHttpAction action = actions.get(uri.path());
        if (action == null) {
            answer(ctx, HttpResponseStatus.NOT_FOUND, "text/plain", "no action " + uri.path());
            return;
        }
        IData params = new DataMap();
        // Query parameters go in first, so a name that appears in both the query and the form body
        // ends up with the body's value.
        putParams(params, uri.parameters());
        String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
        // startsWith lets "application/x-www-form-urlencoded; charset=UTF-8" match as well; other
        // body types are ignored.
        if (contentType.startsWith(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString())) {
            String body = request.content().toString(CharsetUtil.UTF_8);
            // hasPath false decodes the body as a bare query, so "clientId=admin&msg=direct" gives
            // two parameters instead of being read as a path.
            putParams(params, new QueryStringDecoder(body, CharsetUtil.UTF_8, false).parameters());
        }
        try {
            answer(ctx, HttpResponseStatus.OK, "application/json", gson.toJson(action.doAction(params)));
        } catch (RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the error
            // response can still be built.
            answer(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private static void putParams(IData params, Map<String, List<String>> values) {
        // Only the first value of a repeated name is kept: "a=1&a=2" gives a=1.
        values.forEach((name, value) -> params.put(name, value.get(0)));
    }

    private static void answer(ChannelHandlerContext ctx, HttpResponseStatus status, String type, String body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type + "; charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // The close header and the close listener below allow one request per connection.
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
