/*
 * Read-only holder of a username and a password, filled only by deserialization since it has no
 * setters or constructor.
 */
package org.strongswan.android.netmapclient.models;

/**
 * The shared account that promo servers are connected with.
 */
public class Promo {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
