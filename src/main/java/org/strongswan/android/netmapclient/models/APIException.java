/*
 * Keeps the failure's message as the Exception's own message, so getErrorMessage and getMessage
 * return the same text, with the code kept beside it.
 */
package org.strongswan.android.netmapclient.models;

/**
 * A failed API call: the server's message and the HTTP status as text, or "error" when the call
 * did not get a reply.
 */
public class APIException extends Exception {

    private String code;

    public APIException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
