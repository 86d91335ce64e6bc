/*
 * Holds the single authenticator the server uses, built from /accounts.properties when the class
 * loads.
 */
package com.ai.ipu.server.connect.auth;

public class AuthManager {

    private static final IAuthenticator authenticator = new AccountAuthenticator("/accounts.properties");

    public static IAuthenticator getAuthenticator() {
        return authenticator;
    }
}
