/*
 * Implements w1.a_2 by casting the received object to x1.a_2 and handing it, with the stored
 * plugin and call, to CapacitorUpdaterPlugin.handleTaskResult.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

public final class PluginResultCallback implements w1.a_2 {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;

    public PluginResultCallback(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, int i) {
        mode = i;
        plugin = capacitorUpdaterPlugin;
        call = pluginCall;
    }

    @Override public void a(Object obj) {
        // A value of any other type makes the cast throw ClassCastException before
        // handleTaskResult runs.
        ee.talteza.capacitor_updater.CapacitorUpdaterPlugin.handleTaskResult(plugin, call, (x1.a_2) obj);
    }
}
