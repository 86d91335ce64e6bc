/*
 * Decides whether a connecting client may log in; returning true accepts it.
 */
package com.ai.ipu.server.connect.auth;

import com.ailk.common.data.IData;

import io.netty.channel.Channel;

public interface IAuthenticator {

    boolean checkValid(Channel channel, String clientId, String login, String passcode, IData params);
}
