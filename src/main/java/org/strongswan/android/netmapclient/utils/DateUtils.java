/*
 * Picks the word for "day" that fits a count, in English for "en" and in Russian for any other
 * language code.
 */
package org.strongswan.android.netmapclient.utils;

public class DateUtils {

    /**
     * lang is dereferenced, so it must not be null.
     */
    public static String getDayString (String lang, int days) {
        String day;

        if(lang.equals("en")) {
            // Any count of 1 or less, including 0 and negatives, gets the singular.
            if(days <= 1) {
                day = "Day";
            } else {
                day = "Days";
            }
        } else {
            // For example, 21 gives "День", while 11 falls through to "Дней".
            if (days % 10 == 1 && days != 11) {
                day = "День";
            } else if (days % 10 > 1 && days % 10 < 5 && (days < 12 || days > 14)) {
                day = "Дня";
            } else {
                day = "Дней";
            }
        }

        return day;
    }

}
