/*
 * Runnable that runs one plugin-call action on CapacitorUpdaterPlugin, chosen by the mode given to
 * the constructor. Modes 0 to 3 map to reload, reset, set and download. Any other value, not only
 * 4, runs the delete action, so an out-of-range mode deletes rather than failing.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

public final class PluginActionRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;

    public PluginActionRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
        call = pluginCall;
    }

    /**
     * Every action receives the same plugin and call; only the mode differs.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.runReloadCall(plugin, call);
                return;
            case 1:
                CapacitorUpdaterPlugin.runResetCall(plugin, call);
                return;
            case 2:
                CapacitorUpdaterPlugin.runSetCall(plugin, call);
                return;
            case 3:
                CapacitorUpdaterPlugin.runDownloadCall(plugin, call);
                return;
            default:
                CapacitorUpdaterPlugin.runDeleteCall(plugin, call);
                return;
        }
    }
}
