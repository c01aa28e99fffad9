/*
 * Implements z1.b_2 and keeps the plugin passed to its constructor in a final field.
 */
package ee.talteza.capacitor_updater;

public final class PluginHolder implements z1.b_2 {
    public final CapacitorUpdaterPlugin plugin;

    public PluginHolder(CapacitorUpdaterPlugin capacitorUpdaterPlugin) {
        plugin = capacitorUpdaterPlugin;
    }

}
