/*
 * Handles CONNECT. The login header doubles as the client id; the pair is checked by the
 * configured authenticator. Any channel already registered under that id is closed, the id is
 * stored on the new channel, and a CONNECTED frame with the negotiated version is returned.
 */
package com.ai.ipu.server.stomp.processer;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.connect.auth.AuthManager;
import com.ai.ipu.server.connect.auth.IAuthenticator;
import com.ai.ipu.server.connect.util.NettyAttrUtil;
import com.ai.ipu.server.stomp.util.NettyChannelUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.stomp.DefaultStompFrame;
import io.netty.handler.codec.stomp.StompCommand;
import io.netty.handler.codec.stomp.StompFrame;
import io.netty.handler.codec.stomp.StompHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectProcesser implements IStompProcesser {

    private static final Logger log = LoggerFactory.getLogger(ConnectProcesser.class);

    @Override
    public StompFrame process(ChannelHandlerContext ctx, StompFrame frame) {
        String login = frame.headers().getAsString(StompHeaders.LOGIN);
        String passcode = frame.headers().getAsString(StompHeaders.PASSCODE);
        String host = frame.headers().getAsString(StompHeaders.HOST);
        String acceptVersion = frame.headers().getAsString(StompHeaders.ACCEPT_VERSION);
        // Because the client id is the login, two connections with the same login share one id.
        String clientId = login;
        // The passcode is masked in the log.
        log.debug("[连接信息connect]:{login:" + login + ",passcode:***,acceptVersion:" + acceptVersion + ",host:" + host + ",clientId:" + clientId + "}");
        IAuthenticator authenticator = AuthManager.getAuthenticator();
        if (!authenticator.checkValid(ctx.channel(), clientId, login, passcode, null)) {
            // String.valueOf turns a missing login into the text "null" in the error arguments.
            IpuUtility.errorCode("STOMP_SERVER_AUTH_FAILED", new String[]{String.valueOf(login), String.valueOf(clientId)});
        }
        
        // Only one channel per client id is kept: a new connection closes the one already
        // registered, which fires that channel's channelInactive cleanup.
        Channel oldChannel = NettyChannelUtil.getChannel(clientId);
        if (oldChannel != null) {
            oldChannel.close();
        }
        
        NettyAttrUtil.saveClientId(ctx.channel(), clientId);
        
        StompFrame connectedFrame = new DefaultStompFrame(StompCommand.CONNECTED);
        // Version choice: an accept-version of "1.0,1.1" contains "1.1", giving "1.1"; "1.0" or a
        // missing header gives "1.0".
        connectedFrame.headers().set(StompHeaders.VERSION, acceptVersion != null && acceptVersion.contains("1.1") ? "1.1" : "1.0");
        return connectedFrame;
    }
}
