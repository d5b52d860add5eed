/*
 * Carries two pairs of strings: to with id_to, and from with id_from. The constructor sets all
 * four, and each can be read or replaced through its getter and setter. No value is checked.
 */
package org.strongswan.android.netmapclient.models;

public class DoubleVpnModel {

    private String to;
    private String id_to;
    private String from;
    private String id_from;

    /**
     * All four arguments are strings in the order to, id_to, from, id_from, so swapped arguments
     * at a call site still compile.
     */
    public DoubleVpnModel(String to, String id_to, String from, String id_from) {
        this.to = to;
        this.id_to = id_to;
        this.from = from;
        this.id_from = id_from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getId_to() {
        return id_to;
    }

    public void setId_to(String id_to) {
        this.id_to = id_to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getId_from() {
        return id_from;
    }

    public void setId_from(String id_from) {
        this.id_from = id_from;
    }
}
