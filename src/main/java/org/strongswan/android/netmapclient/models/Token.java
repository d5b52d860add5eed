/*
 * Read-only holder of one token string, filled only by deserialization since it has no setters.
 */
package org.strongswan.android.netmapclient.models;

/**
 * The session token that login and register answer. Gson fills it from the JSON field "token".
 */
public class Token {

    private String token;

    public String getToken() {
        return token;
    }
}
