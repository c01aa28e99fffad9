/* Runnable that hands an updater event to CapacitorUpdaterPlugin$2's listener dispatch. */
package ee.talteza.capacitor_updater;

import java.util.Map;

public final class UpdaterEventRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin$2 updater;
    public final String eventName;
    public final Map data;

    public UpdaterEventRunnable(CapacitorUpdaterPlugin$2 updaterRef, String str, Map map, int i) {
        mode = i;
        updater = updaterRef;
        eventName = str;
        data = map;
    }

    @Override public final void run() {
        CapacitorUpdaterPlugin$2.dispatchNotifyListeners(updater, eventName, data);
    }
}
