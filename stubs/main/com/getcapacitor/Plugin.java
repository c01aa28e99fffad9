/* Stand-in for the framework's Plugin base class: its bridge, config, events and lifecycle hooks. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public PluginConfig getConfig() {
        return new PluginConfig(bridge.config.optJSONObject(getClass().getAnnotation(CapacitorPlugin.class).name()));
    }

    /**
     * Every event reaches the host's listener here, unlike Capacitor, which needs web listeners
     * added.
     */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.listener.accept(eventName, data);
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}
}
