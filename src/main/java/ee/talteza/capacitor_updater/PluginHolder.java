/*
 * Implements InstallStateUpdatedListener, forwarding each install state to the plugin kept in a
 * final field.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public final class PluginHolder implements InstallStateUpdatedListener {
    public final CapacitorUpdaterPlugin plugin;

    public PluginHolder(CapacitorUpdaterPlugin capacitorUpdaterPlugin) {
        plugin = capacitorUpdaterPlugin;
    }

    @Override public void onStateUpdate(InstallState state) {
        plugin.notifyListeners("onFlexibleUpdateStateChange", new JSObject().put("installStatus", state.installStatus()).put("bytesDownloaded", state.bytesDownloaded()).put("totalBytesToDownload", state.totalBytesToDownload()));
    }

}
