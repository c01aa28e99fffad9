/*
 * Implements InstallStateUpdatedListener, forwarding each install state to the plugin kept in a
 * final field.
 */
package ee.talteza.capacitor_updater;

public final class PluginHolder implements com.google.android.play.core.install.InstallStateUpdatedListener {
    public final CapacitorUpdaterPlugin plugin;

    public PluginHolder(CapacitorUpdaterPlugin capacitorUpdaterPlugin) {
        plugin = capacitorUpdaterPlugin;
    }

    @Override public void onStateUpdate(com.google.android.play.core.install.InstallState state) {
        plugin.notifyListeners("onFlexibleUpdateStateChange", new com.getcapacitor.JSObject().put("installStatus", state.installStatus()).put("bytesDownloaded", state.bytesDownloaded()).put("totalBytesToDownload", state.totalBytesToDownload()));
    }

}
