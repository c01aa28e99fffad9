/* Runnable that hands an updater event to PluginUpdater's listener dispatch. */
package ee.talteza.capacitor_updater;

import java.util.Map;

/**
 * Carries one event from PluginUpdater.notifyListeners to the UI thread. The map stays a Java map
 * until run hands it to dispatchNotifyListeners, which builds the JSObject there.
 */
public final class UpdaterEventRunnable implements Runnable {
    /**
     * Stored but never read by run; PluginUpdater passes 0.
     */
    public final int mode;
    public final PluginUpdater updater;
    public final String eventName;
    public final Map data;

    public UpdaterEventRunnable(PluginUpdater updater, String eventName, Map data, int mode) {
        this.mode = mode;
        this.updater = updater;
        this.eventName = eventName;
        this.data = data;
    }

    @Override public final void run() {
        PluginUpdater.dispatchNotifyListeners(updater, eventName, data);
    }
}
