/*
 * Runnable that defers one of two CapacitorUpdaterPlugin completion routines and keeps their
 * arguments until run. The constructor decides the mode. The one taking a BundleInfo builds mode
 * 1, bound for completeBundleTask. The one taking a PluginCall builds mode 0, bound for
 * completeCallTask.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class PluginCallRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final String name;
    /**
     * Holds either the BundleInfo or the PluginCall; run casts it according to mode, and the
     * constructors keep the two consistent.
     */
    public final Object target;
    public final String detail;
    public final JSObject payload;
    public final boolean flag;

    public PluginCallRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, String name, BundleInfo bundleInfo, String detail, JSObject payload, boolean flag) {
        mode = 1;
        plugin = capacitorUpdaterPlugin;
        this.name = name;
        target = bundleInfo;
        this.detail = detail;
        this.payload = payload;
        this.flag = flag;
    }

    public PluginCallRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, String name, String detail, boolean flag, JSObject payload, PluginCall pluginCall) {
        mode = 0;
        plugin = capacitorUpdaterPlugin;
        this.name = name;
        this.detail = detail;
        this.flag = flag;
        this.payload = payload;
        target = pluginCall;
    }

    /**
     * Arguments follow each target's own order: the call variant passes the flag before the
     * payload, and the bundle variant passes the payload before the flag.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.completeCallTask(plugin, name, detail, flag, payload, (PluginCall) target);
                return;
            default:
                CapacitorUpdaterPlugin.completeBundleTask(plugin, name, (BundleInfo) target, detail, payload, flag);
                return;
        }
    }
}
