/*
 * Checks text against an email pattern before any account request is sent.
 */
package org.strongswan.android.netmapclient.utils;

import java.util.regex.Pattern;

public class RegexUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * A null or empty text is not an email.
     */
    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
