/*
 * Implements OnSuccessListener by casting the received object to AppUpdateInfo and handing it, with the stored
 * plugin and call, to CapacitorUpdaterPlugin.handleTaskResult.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

public final class PluginResultCallback implements com.google.android.gms.tasks.OnSuccessListener {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;

    public PluginResultCallback(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
        call = pluginCall;
    }

    @Override public void onSuccess(Object obj) {
        // A value of any other type makes the cast throw ClassCastException before
        // handleTaskResult runs.
        CapacitorUpdaterPlugin.handleTaskResult(plugin, call, (com.google.android.play.core.appupdate.AppUpdateInfo) obj);
    }
}
