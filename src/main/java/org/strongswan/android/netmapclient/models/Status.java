/*
 * Read-only holder of the account balance as a double, filled only by deserialization.
 */
package org.strongswan.android.netmapclient.models;

/**
 * The account status; only the balance is shown.
 */
public class Status {

    private double balance;

    public double getBalance() {
        return balance;
    }
}
