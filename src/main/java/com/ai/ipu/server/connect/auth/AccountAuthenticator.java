/*
 * Checks STOMP logins against a classpath properties file that is loaded once at construction.
 * After that, each check only reads the in-memory Properties.
 */
package com.ai.ipu.server.connect.auth;

import com.ailk.common.data.IData;

import io.netty.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Accepts a login only with the passcode that the accounts file lists for it (login=passcode).
 */
public class AccountAuthenticator implements IAuthenticator {

    private final Properties accounts = new Properties();

    public AccountAuthenticator(String resource) {
        // The path is resolved against the classpath, and a leading slash means from the root. The
        // file is read as UTF-8 so that non-ASCII passcodes compare as written.
        try (InputStream in = AccountAuthenticator.class.getResourceAsStream(resource)) {
            accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean checkValid(Channel channel, String clientId, String login, String passcode, IData params) {
        // A null login, or a login absent from the file, fails; a null passcode never equals a
        // listed value.
        String expected = login == null ? null : accounts.getProperty(login);
        return expected != null && expected.equals(passcode);
    }
}
