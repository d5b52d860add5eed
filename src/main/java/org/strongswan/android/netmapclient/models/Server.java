/*
 * Read-only server record filled by deserialization. compareTo orders servers by the promo flag
 * alone, so two servers with the same flag compare as equal whatever their names or hosts.
 */
package org.strongswan.android.netmapclient.models;

/**
 * One VPN server: a shown host name and the gateway hosts a connection picks from. The natural
 * order puts promo servers first, the only ones a user without a subscription may use.
 */
public class Server implements Comparable<Server> {

    private String id;
    private String name;
    private String code;
    private String host;
    private String[] hosts;
    private boolean isPromo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getHost() {
        return host;
    }

    public String[] getHosts() {
        return hosts;
    }

    public boolean isPromo() {
        return isPromo;
    }

    @Override
    public int compareTo(Server other) {
        return Boolean.compare(other.isPromo, isPromo);
    }
}
