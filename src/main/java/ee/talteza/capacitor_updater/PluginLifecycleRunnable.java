/*
 * Runnable that runs one plugin-wide task on CapacitorUpdaterPlugin, chosen by mode at
 * construction. This lets a single class be given to any code that takes a Runnable. The tasks are
 * startup, resume, pause, reload, app-ready check, cleanup, update check, delayed install, ready
 * notification and shake menu setup.
 */
package ee.talteza.capacitor_updater;

public final class PluginLifecycleRunnable implements Runnable {
    /**
     * Fixed at construction, so each instance always runs the same task.
     */
    public final int mode;
    public final CapacitorUpdaterPlugin plugin;

    public PluginLifecycleRunnable(CapacitorUpdaterPlugin capacitorUpdaterPlugin, int mode) {
        this.mode = mode;
        plugin = capacitorUpdaterPlugin;
    }

    /**
     * Each mode maps to exactly one static plugin method that takes only the plugin. Modes 0 to 8
     * are listed explicitly. Every other value, including 9, runs the shake menu setup.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.runStartupTask(plugin);
                return;
            case 1:
                CapacitorUpdaterPlugin.runResumeTask(plugin);
                return;
            case 2:
                CapacitorUpdaterPlugin.runPauseTask(plugin);
                return;
            case 3:
                CapacitorUpdaterPlugin.runReloadTask(plugin);
                return;
            case 4:
                CapacitorUpdaterPlugin.runAppReadyCheck(plugin);
                return;
            case 5:
                CapacitorUpdaterPlugin.runCleanupTask(plugin);
                return;
            case 6:
                CapacitorUpdaterPlugin.runUpdateCheckTask(plugin);
                return;
            case 7:
                CapacitorUpdaterPlugin.runDelayedInstallTask(plugin);
                return;
            case 8:
                CapacitorUpdaterPlugin.runNotifyReadyTask(plugin);
                return;
            default:
                CapacitorUpdaterPlugin.runShakeMenuSetup(plugin);
                return;
        }
    }
}
