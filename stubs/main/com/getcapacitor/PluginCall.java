/* Stand-in for the framework's PluginCall: the web app's call data, settled through the host's handler. */
package com.getcapacitor;

import java.util.function.BiConsumer;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    private final BiConsumer<JSObject, String> settle;

    public PluginCall(JSObject data, BiConsumer<JSObject, String> settle) {
        this.data = data;
        this.settle = settle;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public JSONArray getArray(String key) {
        return data.optJSONArray(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        settle.accept(result, null);
    }

    public void reject(String message) {
        settle.accept(null, message);
    }
}
