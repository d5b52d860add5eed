/*
 * Holds one subscription record: an id, start and expiry date strings, a double flag, a day count
 * kept as text, and a price. It implements Serializable, so the whole object can be passed
 * wherever a Serializable is accepted. Two formatting methods shorten the date strings for
 * display.
 */
package org.strongswan.android.netmapclient.models;

import java.io.Serializable;

public class Subscription implements Serializable{

    private String id;
    private String dateStart;
    private String dateExp;
    private boolean isDouble;
    private String days;
    private double price;

    /**
     * price arrives as an int and is widened to double, so whole-number prices are the only ones
     * this constructor can set.
     */
    public Subscription(String id, String dateStart, String dateExp, boolean isDouble, String days, int price) {
        this.id = id;
        this.dateStart = dateStart;
        this.dateExp = dateExp;
        this.isDouble = isDouble;
        this.days = days;
        this.price = price;
    }

    /**
     * Returns only the first ten characters when the string is longer than nine. A 19-character
     * value comes back as characters 0 to 9, a value of nine or fewer characters comes back
     * unchanged, and null comes back as null.
     */
    public String getFormattedStartDate() {
        if(dateStart != null && dateStart.length() > 9) {
            return dateStart.substring(0, 10);
        } else {
            return dateStart;
        }
    }

    /**
     * Applies the same ten-character cut as getFormattedStartDate, but to dateExp.
     */
    public String getFormattedExpDate() {
        if(dateExp.length() > 9) {
            return dateExp.substring(0, 10);
        } else {
            return dateExp;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateExp() {
        return dateExp;
    }

    public void setDateExp(String dateExp) {
        this.dateExp = dateExp;
    }

    public boolean isDouble() {
        return isDouble;
    }

    public void setDouble(boolean aDouble) {
        isDouble = aDouble;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public double getPrice() {
        return price;
    }

    /**
     * As in the constructor, the int is widened when stored in the double field.
     */
    public void setPrice(int price) {
        this.price = price;
    }
}
