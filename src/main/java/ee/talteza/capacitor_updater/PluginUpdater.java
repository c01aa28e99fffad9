/*
 * Subclass of CapgoUpdater that forwards the updater's download progress, listener events and
 * direct-update completion to the owning CapacitorUpdaterPlugin. Progress and events are posted to
 * the inherited activity's UI thread with runOnUiThread. When that activity is null, they are
 * dropped with a warning. Event data stays a Java map until it reaches the UI thread, where it is
 * converted to a JSObject.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;

import java.util.Map;

class PluginUpdater extends CapgoUpdater {
    /**
     * Plugin that receives every forwarded notification; it is set once in the constructor.
     */
    final CapacitorUpdaterPlugin plugin;

    public PluginUpdater(final CapacitorUpdaterPlugin plugin, final Logger logger) {
        super(logger);
        this.plugin = plugin;
    }

    private void notifyDownloadOnUi(final String bundleId, final int percent) {
        plugin.notifyDownload(bundleId, percent);
    }

    private void notifyListenersOnUi(final String eventName, final Map<String, Object> data) {
        plugin.notifyListeners(eventName, InternalUtils.mapToJSObject(data));
    }

    /**
     * Static entry point so code outside this class can reach the private UI-thread event method.
     */
    public static void dispatchNotifyListeners(final PluginUpdater updater, final String eventName, final Map data) {
        updater.notifyListenersOnUi(eventName, data);
    }

    @Override
    public void directUpdateFinish(final BundleInfo latest) {
        // Delegates straight to the plugin with no thread hop, unlike the two notify methods
        // below.
        plugin.scheduleDirectUpdateFinish(latest);
    }

    @Override
    public void notifyDownload(final String bundleId, final int percent) {
        // Reads the field once into a local, so the null check and the post use the same reference
        // even if the field changes in between.
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> notifyDownloadOnUi(bundleId, percent));
        } else {
            CapacitorUpdaterPlugin.loggerOf(plugin).warn("notifyDownload: Activity is null, skipping notification");
        }
    }

    @Override
    public void notifyListeners(final String eventName, final Map<String, Object> data) {
        Activity activity = this.activity;
        if (activity != null) {
            // The map is handed on unconverted; no JSObject is built on this thread.
            activity.runOnUiThread(new UpdaterEventRunnable(this, eventName, data, 0));
        } else {
            CapacitorUpdaterPlugin.loggerOf(plugin).warn("notifyListeners: Activity is null, skipping notification for event: " + eventName);
        }
    }
}
