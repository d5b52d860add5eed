/*
 * Read-only holder of an address and a country with no setters or constructor, so only
 * deserialization fills its fields.
 */
package org.strongswan.android.netmapclient.models;

/**
 * The public address the API sees the device at, and its country.
 */
public class IpInfo {

    private String ip;
    private String country;

    public String getIp() {
        return ip;
    }

    public String getCountry() {
        return country;
    }
}
