/*
 * Runnable that carries a plugin call, a JSON array and a name to one of two static
 * CapacitorUpdaterPlugin methods. The constructor used fixes the mode. The (call, array, name)
 * order builds mode 0, which stores delay conditions. The (name, array, call) order builds mode 1,
 * which applies them.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;

public final class PluginDelayedRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;
    public final JSONArray jsonArray;
    public final String name;

    /**
     * Mode 0 constructor; only the order of its arguments distinguishes it from the other
     * constructor.
     */
    public PluginDelayedRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, JSONArray jsonArray, String name) {
        mode = 0;
        plugin = capacitorUpdaterPlugin;
        call = pluginCall;
        this.jsonArray = jsonArray;
        this.name = name;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.storeDelayConditions(plugin, call, jsonArray, name);
                return;
            // Because mode is final and only 0 or 1 is ever assigned, this branch is reached only
            // by instances from the second constructor.
            default:
                CapacitorUpdaterPlugin.applyDelayConditions(plugin, call, jsonArray, name);
                return;
        }
    }

    public PluginDelayedRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, String name, JSONArray jsonArray, PluginCall pluginCall) {
        mode = 1;
        plugin = capacitorUpdaterPlugin;
        this.name = name;
        this.jsonArray = jsonArray;
        call = pluginCall;
    }
}
