/*
 * Implements OnSuccessListener by handing the received AppUpdateInfo, with the stored plugin and
 * call, to CapacitorUpdaterPlugin.handleTaskResult.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

public final class PluginResultCallback implements OnSuccessListener<AppUpdateInfo> {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final PluginCall call;

    public PluginResultCallback(CapacitorUpdaterPlugin capacitorUpdaterPlugin, PluginCall pluginCall, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
        call = pluginCall;
    }

    @Override public void onSuccess(AppUpdateInfo info) {
        CapacitorUpdaterPlugin.handleTaskResult(plugin, call, info);
    }
}
