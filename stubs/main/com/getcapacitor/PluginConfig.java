/* Stand-in for the framework's PluginConfig: a plugin's JSON config read with defaults. */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {
    private final JSONObject json;

    public PluginConfig(JSONObject json) {
        this.json = json;
    }

    public String getString(String key, String defaultValue) {
        return json.has(key) ? json.optString(key) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }
}
