/*
 * Timer task that asks the updater for the latest bundle and acts on the answer. run first checks
 * the plugin's skip condition, then calls getLatest with the plugin's update URL and a
 * PluginCallbackAdapter in mode 3. That adapter routes the resulting map back through
 * onLatestResult to handleLatestResult. An answer with no error or kind key starts a download when
 * its version differs from the current bundle and no download is running. Any other answer is
 * reported and logged by its normalized kind.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import logging.ErrorLogging;

class UpdateCheckTask extends TimerTask {
    final CapacitorUpdaterPlugin plugin;

    public UpdateCheckTask(final CapacitorUpdaterPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Static bridge so the callback adapter can reach the private handler.
     */
    public static void onLatestResult(final UpdateCheckTask task, final Map res) {
        task.handleLatestResult(res);
    }

    private void handleLatestResult(final Map res) {
        // Checked again on arrival, so a skip condition that became true while the request was in
        // flight also suppresses the result.
        if (!CapacitorUpdaterPlugin.shouldSkipUpdateCheck(plugin)) {
            final JSObject ret = InternalUtils.mapToJSObject(res);
            // Any error or kind key sends the answer to the reporting path below. For example,
            // {version: "2.0.0"} stays in this branch, while {kind: "blocked"} does not.
            if (!(ret.has("error") || ret.has("kind"))) {
                if (ret.has("version")) {
                    final String newVersion = ret.getString("version");
                    // A version equal to the current bundle's string form counts as nothing new
                    // and returns silently.
                    if (!Objects.equals(newVersion, String.valueOf(plugin.implementation.getCurrentBundle()))) {
                        CapacitorUpdaterPlugin.loggerOf(plugin).info("New version found: " + newVersion);
                        // Prevents a second download from starting while one is already running.
                        if (!CapacitorUpdaterPlugin.isDownloadInProgress(plugin)) {
                            CapacitorUpdaterPlugin.startLatestDownload(plugin);
                        } else {
                            CapacitorUpdaterPlugin.loggerOf(plugin).info("Download already in progress, skipping duplicate download request");
                        }
                    }
                }
                // Success-shaped answers end here whether or not a download started; one with no
                // version key is ignored without logging.
                return;
            }
            BundleInfo currentBundle = plugin.implementation.getCurrentBundle();
            // Missing fields get defaults: an empty error, a placeholder message, status 0 (optInt
            // also gives 0 for a non-numeric value) and a null kind, which normalizeUpdateKind
            // then maps.
            final String error = ret.has("error") ? ret.getString("error") : "";
            final String message = ret.has("message") ? ret.getString("message") : "server did not provide a message";
            final int statusCode = ret.has("statusCode") ? ret.optInt("statusCode", 0) : 0;
            final String kind = ret.has("kind") ? ret.getString("kind") : null;
            final String normalizedKind = CapacitorUpdaterPlugin.normalizeUpdateKind(plugin, kind);
            // With no version in the answer, the current bundle's version name is reported as the
            // target.
            final String targetVersion = ret.has("version") ? ret.getString("version") : currentBundle.getVersionName();
            CapacitorUpdaterPlugin.reportUpdateCheckResult(plugin, normalizedKind, error, message, statusCode, targetVersion, currentBundle);
            // The log level follows the normalized kind: failed logs as an error, blocked as info,
            // and anything else as a no-update notice.
            if ("failed".equals(normalizedKind)) {
                CapacitorUpdaterPlugin.loggerOf(plugin).error("getLatest failed with error: " + error + ", message: " + message);
            } else if ("blocked".equals(normalizedKind)) {
                CapacitorUpdaterPlugin.loggerOf(plugin).info("Update check blocked with error: " + error);
            } else {
                CapacitorUpdaterPlugin.loggerOf(plugin).info("No new version available");
            }
        }
    }

    @Override
    public void run() {
        try {
            if (CapacitorUpdaterPlugin.shouldSkipUpdateCheck(plugin)) {
                return;
            }
            // Mode 3 falls into the adapter's default branch, which is what routes the result to
            // onLatestResult.
            plugin.implementation.getLatest(CapacitorUpdaterPlugin.updateUrlOf(plugin), null, new PluginCallbackAdapter(3, this));
        } catch (Exception e) {
            ErrorLogging.logWithMessage(e, "Failed to check for update ", CapacitorUpdaterPlugin.loggerOf(plugin));
        }
    }
}
