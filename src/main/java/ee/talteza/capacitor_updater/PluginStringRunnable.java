/*
 * Runnable that passes one string to a CapacitorUpdaterPlugin routine chosen by mode. Mode 0
 * applies a version, 1 logs on the main thread, 2 sets a channel, and any other value runs the
 * bundle delete.
 */
package ee.talteza.capacitor_updater;

public final class PluginStringRunnable implements Runnable {
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;
    /**
     * Interpreted only by the chosen routine; this class never reads it.
     */
    public final String value;

    public PluginStringRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, String value, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
        this.value = value;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.applyVersionAsync(plugin, value);
                return;
            case 1:
                CapacitorUpdaterPlugin.logOnMain(plugin, value);
                return;
            case 2:
                CapacitorUpdaterPlugin.setChannelAsync(plugin, value);
                return;
            default:
                CapacitorUpdaterPlugin.deleteBundleAsync(plugin, value);
                return;
        }
    }
}
