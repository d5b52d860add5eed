/*
 * Holds the message of an API error reply; the constructor sets it and getMessage only reads it.
 */
package org.strongswan.android.netmapclient.models;

/**
 * The body of an API error reply. Gson fills the message from the JSON field "message".
 */
public class APIError {

    private String message;

    public APIError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
