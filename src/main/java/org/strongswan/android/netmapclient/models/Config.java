/*
 * Holds one configuration string that Gson fills from the JSON field "ok"; the setter replaces it
 * as given.
 */
package org.strongswan.android.netmapclient.models;

import com.google.gson.annotations.SerializedName;

public class Config {

    /**
     * Gson maps the JSON key "ok" onto this field, not a key named configStr.
     */
    @SerializedName("ok")
    private String configStr;

    public Config(String configStr) {
        this.configStr = configStr;
    }

    public String getConfigStr() {
        return configStr;
    }

    public void setConfigStr(String configStr) {
        this.configStr = configStr;
    }
}
