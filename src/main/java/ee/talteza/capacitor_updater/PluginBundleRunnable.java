/*
 * Runnable that hands a bundle to one of two CapacitorUpdaterPlugin main-thread routines: mode 0
 * applies the bundle, and any other mode finishes a direct update with it.
 */
package ee.talteza.capacitor_updater;

public final class PluginBundleRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    public final BundleInfo bundle;

    public PluginBundleRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, BundleInfo bundleInfo, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
        // Passed unchanged to either routine, with no null check here.
        bundle = bundleInfo;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.applyBundleOnMain(plugin, bundle);
                return;
            default:
                CapacitorUpdaterPlugin.finishDirectUpdateOnMain(plugin, bundle);
                return;
        }
    }
}
