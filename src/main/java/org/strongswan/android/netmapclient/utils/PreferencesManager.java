/*
 * Wraps one private SharedPreferences file in static methods that read and write user credentials,
 * a token, server choices, connection flags and a selected fragment number. init must run before
 * any other call, because every method except getToken dereferences prefs directly and would throw
 * while it is null. Reads fall back to "", false or 0 when a key is missing. Writes go through
 * putStringData, putBoolData or putIntData, and each of them commits at once. clearData wipes
 * every key in the file.
 */
package org.strongswan.android.netmapclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    /**
     * Shared by all methods and null until init runs.
     */
    private static SharedPreferences prefs;
    private static Context context;
    /**
     * These strings are the names stored on disk, so renaming one leaves values saved under the
     * old name unreachable.
     */
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String COUNTRY = "COUNTRY";
    private static final String ENTRY_SERVER = "ENTRY";
    private static final String EXIT_SERVER = "EXIT";
    private static final String SELECTED_SERVER = "SERVER";
    private static final String AUTOCONNECT = "AUTOCONNECT";
    private static final String IP = "IP";
    private static final String PROMO = "PROMO_SERVER";
    private static final String CONNECTION_TYPE = "CONNECTION_TYPE";
    private static final String AUTOCONNECT_ENABLE = "AUTOENABLE";
    private static final String SELECTED_FRAGMENT = "FRAGMENT";
    private static final String TOKEN = "TOKEN";

    /**
     * Name of the preferences file, opened with MODE_PRIVATE.
     */
    private static final String PREFS = "USER_INFO";



    /**
     * There are no instances, so all state lives in the static fields.
     */
    private PreferencesManager() {};

    public static void init(Context c) {
        // In this code the stored context is read only on the next line.
        context = c;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    //<editor-fold desc="Setters and getters">
    public static void putUsername(String str) {
        putStringData(str, USERNAME);
    }

    public static void putToken(String token) {
        putStringData(token, TOKEN);
    }

    public static String getToken() {
        // Returns "" when init has not run yet, instead of throwing like the other getters.
        if(prefs == null) {
            return "";
        }
        return prefs.getString(TOKEN, "");
    }

    public static String getIp() {
        return prefs.getString(IP, "");
    }

    public static void putPassword(String str) {
        putStringData(str, PASSWORD);
    }

    public static String getUsername() {
        return prefs.getString(USERNAME, "");
    }

    public static String getPassword() {
        return prefs.getString(PASSWORD, "");
    }

    public static String getEntryServer() {
        return prefs.getString(ENTRY_SERVER, "");
    }

    public static String getCountry() {
        return prefs.getString(COUNTRY, "");
    }

    public static void putCountry(String value) {
        putStringData(value, COUNTRY);
    }

    public static String  getExitServer() {
        return prefs.getString(EXIT_SERVER, "");
    }

    public static String getSelectedServer() {
        return prefs.getString(SELECTED_SERVER, "");
    }

    public static boolean getAutoconnectSetting() {
        return prefs.getBoolean(AUTOCONNECT, false);
    }

    public static void putSelectedServer(String device) {
        putStringData(device, SELECTED_SERVER);
    }

    public static void putEntryServer(String entry) {
        putStringData(entry, ENTRY_SERVER);
    }

    public static void putExitServer(String exit) {
        putStringData(exit, EXIT_SERVER);
    }

    public static void putAutoconnectSetting(boolean setting) {
        putBoolData(setting, AUTOCONNECT);
    }

    public static void putIP(String ip) {
        putStringData(ip, IP);
    }

    public static void setPromoConnection(boolean value) {
        putBoolData(value, PROMO);
    }

    public static boolean isPromoConnection() {
        return prefs.getBoolean(PROMO, false);
    }

    public static String getLastConnectionType() {
        return prefs.getString(CONNECTION_TYPE, "");
    }

    public static void putLastConnectionType(String type) {
        putStringData(type, CONNECTION_TYPE);
    }

    public static boolean getAutoConnectionEnabledSetting() {
        return prefs.getBoolean(AUTOCONNECT_ENABLE, false);
    }

    public static void putAutoConnectionEnabledSetting(boolean isEnabled) {
        putBoolData(isEnabled, AUTOCONNECT_ENABLE);
    }

    /**
     * Gives 0 when no fragment number has been stored.
     */
    public static int getSelectedFragment() {
        return prefs.getInt(SELECTED_FRAGMENT, 0);
    }

    public static void putSelectedFragment(int fragmentNumber) {
        putIntData(fragmentNumber, SELECTED_FRAGMENT);
    }
    //</editor-fold>

    public static boolean isUserPrefsEmpty() {
        // True when either value is missing or stored as an empty string, so both must be
        // non-empty for this to return false.
        return getUsername().equals("") || getPassword().equals("");
    }

    private static void putStringData(String str, String type) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(type, str);
        // commit writes to disk synchronously on the calling thread before returning.
        e.commit();
    }

    /**
     * The value is boxed, so a null Boolean would throw on unboxing in putBoolean. Every caller
     * shown passes a primitive boolean.
     */
    private static void putBoolData(Boolean value, String type) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(type, value);
        e.commit();
    }

    private static void putIntData(int value, String type) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(type, value);
        e.commit();
    }

    public static void clearData() {
        SharedPreferences.Editor e = prefs.edit();
        // Removes every key in this file, including the token, so the getters return their
        // defaults afterwards and isUserPrefsEmpty becomes true.
        e.clear();
        e.commit();
    }

}
