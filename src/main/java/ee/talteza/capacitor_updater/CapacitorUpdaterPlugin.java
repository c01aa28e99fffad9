/*
 * The live-update plugin as its host loads it: the web app's methods, the plugin's events, its
 * lifecycle tasks and the static entry points that the package's dispatchers call.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its static methods take the plugin as an explicit first argument and read its package-private
 * fields. Work that touches the WebView bridge or shows dialogs is posted to the UI thread with
 * runOnUiThread, while network and preference work runs on threads started here.
 */
@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin {
    /**
     * This one key names both the setMultiDelay call argument and the SharedPreferences entry that
     * storedConditions reads and applyDelayConditions removes.
     */
    static final String DELAY_CONDITIONS = "delayConditions";
    CapgoUpdater implementation;
    Logger logger;
    String updateUrl, channelUrl, defaultChannel;
    boolean autoUpdate, directUpdate;
    int appReadyTimeout;
    AppUpdateManager appUpdateManager;
    ShakeMenu shakeMenu;
    /**
     * It is volatile because runPauseTask and runResumeTask write it and shouldSkipUpdateCheck
     * reads it, so a write on one thread must be visible to readers on other threads.
     */
    volatile boolean paused;

    @Override
    public void load() {
        logger = new Logger("CapacitorUpdater");
        // The updater is built first, and the next lines fill its public fields. getBundleInfo
        // needs prefs and download needs activity, so none of its methods may be called before
        // these assignments.
        implementation = new PluginUpdater(this, logger);
        implementation.activity = getActivity();
        implementation.documentsDir = getContext().getFilesDir();
        implementation.prefs = getContext().getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        implementation.appId = getContext().getPackageName();
        PluginConfig config = getConfig();
        // The empty default makes shouldSkipUpdateCheck return true, so update checks are skipped
        // when no updateUrl is configured.
        updateUrl = config.getString("updateUrl", "");
        channelUrl = config.getString("channelUrl", "");
        // With the null default, runStartupTask skips setting a channel.
        defaultChannel = config.getString("defaultChannel", null);
        autoUpdate = config.getBoolean("autoUpdate", false);
        directUpdate = config.getBoolean("directUpdate", false);
        // The value is in milliseconds because runStartupTask passes it to postDelayed; the
        // default gives the app ten seconds to confirm a bundle.
        appReadyTimeout = config.getInt("appReadyTimeout", 10000);
        if (appUpdateManager == null) {
            // The manager is created only when none is set yet, and the listener is registered on
            // it in either case.
            appUpdateManager = AppUpdateManagerFactory.create(getContext());
        }
        appUpdateManager.registerListener(new PluginHolder(this));
        // Startup work runs on its own thread, so load returns without waiting for preference
        // writes or network calls.
        new Thread(new PluginLifecycleRunnable(this, 0)).start();
        // periodCheckDelay is in seconds. For example, 600 becomes 600000 ms, which is used both
        // as the first delay and as the repeat period; 0 or a negative value schedules nothing.
        long period = config.getInt("periodCheckDelay", 0) * 1000L;
        if (period > 0) {
            // The Timer runs as a daemon, so its thread does not keep the process alive.
            new Timer(true).schedule(new UpdateCheckTask(this), period, period);
        }
        if (config.getBoolean("shakeMenu", false)) {
            getActivity().runOnUiThread(new PluginLifecycleRunnable(this, 9));
        }
    }

    @Override
    public void notifyListeners(String eventName, JSObject data) {
        // A public override that forwards unchanged to Plugin, so code holding a
        // CapacitorUpdaterPlugin can send events through it.
        super.notifyListeners(eventName, data);
    }

    @Override
    protected void handleOnResume() {
        // Each resume gets a fresh thread, so the lifecycle callback returns at once.
        new Thread(new PluginLifecycleRunnable(this, 1)).start();
    }

    @Override
    protected void handleOnPause() {
        // Each pause also gets a fresh thread, so the pause callback does not block on preference
        // reads.
        new Thread(new PluginLifecycleRunnable(this, 2)).start();
    }

    void notifyDownload(String id, int percent) {
        // The payload looks like {"id": "<bundle id>", "percent": 42}.
        notifyListeners("download", new JSObject().put("id", id).put("percent", percent));
    }

    void scheduleDirectUpdateFinish(BundleInfo bundle) {
        getActivity().runOnUiThread(new PluginBundleRunnable(this, bundle, 1));
    }

    private void runAction(PluginCall call, int mode) {
        // Each action gets its own thread. The mode number selects the action, and the call is
        // resolved or rejected later, never in this method.
        new Thread(new PluginActionRunnable(this, call, mode)).start();
    }

    @PluginMethod
    public void reload(PluginCall call) {
        runAction(call, 0);
    }

    @PluginMethod
    public void reset(PluginCall call) {
        runAction(call, 1);
    }

    @PluginMethod
    public void set(PluginCall call) {
        runAction(call, 2);
    }

    @PluginMethod
    public void download(PluginCall call) {
        runAction(call, 3);
    }

    @PluginMethod
    public void delete(PluginCall call) {
        runAction(call, 4);
    }

    @PluginMethod
    public void getLatest(PluginCall call) {
        // A missing channel arrives as null, and getLatest then omits the defaultChannel field
        // from the request.
        new Thread(() -> implementation.getLatest(updateUrl, call.getString("channel"), new PluginCallbackAdapter(0, call))).start();
    }

    @PluginMethod
    public void setChannel(PluginCall call) {
        String channel = call.getString("channel");
        // The call is rejected on the calling thread, before any network thread is started.
        if (channel == null) {
            call.reject("setChannel called without channel");
            return;
        }
        new Thread(() -> implementation.setChannel(channelUrl, channel, new PluginCallbackAdapter(2, call))).start();
    }

    @PluginMethod
    public void setMultiDelay(PluginCall call) {
        // The conditions must be a JSON array under the delayConditions key; without one the call
        // is rejected here.
        JSONArray conditions = call.getArray(DELAY_CONDITIONS);
        if (conditions == null) {
            call.reject("setMultiDelay called without delayConditions");
            return;
        }
        new Thread(new PluginDelayedRunnable(this, call, conditions, DELAY_CONDITIONS)).start();
    }

    @PluginMethod
    public void notifyAppReady(PluginCall call) {
        // The runnable runs inline rather than on a new thread, so its work is finished before the
        // current bundle is read for the reply.
        new PluginLifecycleRunnable(this, 8).run();
        call.resolve(new JSObject().put("bundle", implementation.getCurrentBundle().toJSON()));
    }

    @PluginMethod
    public void getAppUpdateInfo(PluginCall call) {
        // Play Core answers through Task listeners; on failure the call is rejected with the
        // exception's message.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new PluginResultCallback(this, call, 0)).addOnFailureListener(e -> call.reject(e.getMessage()));
    }

    @PluginMethod
    public void completeFlexibleUpdate(PluginCall call) {
        appUpdateManager.completeUpdate().addOnSuccessListener(new PluginCallbackAdapter(1, call)).addOnFailureListener(e -> call.reject(e.getMessage()));
    }

    static Logger loggerOf(CapacitorUpdaterPlugin plugin) {
        return plugin.logger;
    }

    static String updateUrlOf(CapacitorUpdaterPlugin plugin) {
        return plugin.updateUrl;
    }

    static boolean isDownloadInProgress(CapacitorUpdaterPlugin plugin) {
        return DownloadWorkerManager.isDownloading(plugin.getContext());
    }

    static boolean shouldSkipUpdateCheck(CapacitorUpdaterPlugin plugin) {
        // Checks are skipped while the app is in the background or when no updateUrl is set.
        return plugin.paused || plugin.updateUrl.isEmpty();
    }

    static String normalizeUpdateKind(CapacitorUpdaterPlugin plugin, String kind) {
        // Any kind other than "failed" or "blocked", including null, is reported as "up_to_date".
        return "failed".equals(kind) || "blocked".equals(kind) ? kind : "up_to_date";
    }

    static void reportUpdateCheckResult(CapacitorUpdaterPlugin plugin, String kind, String error, String message, int statusCode, String version, BundleInfo current) {
        // This one noNeedUpdate event carries every outcome field, including error, message and
        // statusCode for failed checks.
        plugin.notifyListeners("noNeedUpdate", new JSObject().put("bundle", current.toJSON()).put("kind", kind).put("error", error).put("message", message).put("statusCode", statusCode).put("version", version));
    }

    static void startLatestDownload(CapacitorUpdaterPlugin plugin) {
        CapgoUpdater updater = plugin.implementation;
        // A null channel sends no defaultChannel. The chain runs from the latest-version answer,
        // to the download, to an updateAvailable event posted to the UI thread.
        new Thread(() -> updater.getLatest(plugin.updateUrl, null, latest -> {
            String version = (String) latest.get("version");
            // Any error key in the server answer ends the chain, with no download and no event.
            if (latest.containsKey("error")) {
                return;
            }
            updater.download((String) latest.get("url"), version, plugin.directUpdate, result -> {
                if (!result.containsKey("error")) {
                    BundleInfo bundle = updater.getBundleInfo((String) result.get("id"));
                    JSObject payload = new JSObject().put("bundle", bundle.toJSON());
                    // The last flag is false when directUpdate is on, because download was then
                    // passed direct and finishDownload hands the bundle to directUpdateFinish
                    // itself.
                    plugin.getActivity().runOnUiThread(new PluginCallRunnable(plugin, "updateAvailable", bundle, "Update downloaded: " + version, payload, !plugin.directUpdate));
                }
            });
        })).start();
    }

    static void completeBundleTask(CapacitorUpdaterPlugin plugin, String name, BundleInfo bundle, String detail, JSObject payload, boolean setNext) {
        plugin.logger.info(detail);
        if (setNext) {
            // Storing the id under "next" lets runDelayedInstallTask install it later, at a moment
            // the delay conditions allow.
            plugin.implementation.setNextBundle(bundle.getId());
        }
        plugin.notifyListeners(name, payload);
    }

    static void handleDownloadCallResult(CapacitorUpdaterPlugin plugin, PluginCall call, boolean direct, Map<String, Object> result) {
        // Success means the result map has no error key. The call is answered on the UI thread,
        // and only a successful direct download goes on to be made current and served.
        boolean ok = !result.containsKey("error");
        plugin.getActivity().runOnUiThread(new PluginCallRunnable(plugin, "download", String.valueOf(result.get("message")), ok, InternalUtils.mapToJSObject(result), call));
        if (ok && direct) {
            plugin.scheduleDirectUpdateFinish(plugin.implementation.getBundleInfo((String) result.get("id")));
        }
    }

    static void completeCallTask(CapacitorUpdaterPlugin plugin, String name, String detail, boolean ok, JSObject payload, PluginCall call) {
        // On failure the log line reads "<name> failed: <detail>", for example "download failed:
        // Unzip failed: ...", and the call is rejected with detail alone.
        if (ok) {
            call.resolve(payload);
        } else {
            plugin.logger.error(name + " failed: " + detail);
            call.reject(detail);
        }
    }

    static void resolveLatestCall(PluginCall call, Map<String, Object> result) {
        // The call resolves even when the map holds an error, so the web app reads kind, error and
        // statusCode from the returned object.
        call.resolve(InternalUtils.mapToJSObject(result));
    }

    static void resolveChannelCall(PluginCall call, Map<String, Object> result) {
        // Unlike resolveLatestCall, an error answer here rejects the call with the server's
        // message.
        if (result.containsKey("error")) {
            call.reject(String.valueOf(result.get("message")));
        } else {
            call.resolve(InternalUtils.mapToJSObject(result));
        }
    }

    static void resolveVoidCall(PluginCall call, Void result) {
        call.resolve();
    }

    static void handleTaskResult(CapacitorUpdaterPlugin plugin, PluginCall call, AppUpdateInfo info) {
        // Flattens Play Core's AppUpdateInfo into plain fields; the two booleans report whether an
        // immediate or a flexible in-app update is allowed.
        call.resolve(new JSObject().put("availableVersionCode", info.availableVersionCode()).put("updateAvailability", info.updateAvailability()).put("installStatus", info.installStatus()).put("immediateUpdateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)).put("flexibleUpdateAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)));
    }

    static void runReloadCall(CapacitorUpdaterPlugin plugin, PluginCall call) {
        plugin.getActivity().runOnUiThread(new PluginLifecycleRunnable(plugin, 3));
        // The call resolves right after the reload is posted, without waiting for it to run.
        call.resolve();
    }

    static void runResetCall(CapacitorUpdaterPlugin plugin, PluginCall call) {
        // reset removes "current", so getCurrentBundle falls back to BUILTIN and the following
        // reload serves the packaged assets.
        plugin.implementation.reset();
        runReloadCall(plugin, call);
    }

    static void runSetCall(CapacitorUpdaterPlugin plugin, PluginCall call) {
        String id = call.getString("id");
        // A null id short-circuits before set is tried, and the rejection message then contains
        // "null".
        if (id != null && applyVersionAsync(plugin, id)) {
            call.resolve();
        } else {
            call.reject("Update failed, id " + id + " does not exist or failed");
        }
    }

    static void runDownloadCall(CapacitorUpdaterPlugin plugin, PluginCall call) {
        String url = call.getString("url");
        String version = call.getString("version");
        // Both url and version are required; either missing rejects the call without starting a
        // download.
        if (url == null || version == null) {
            call.reject("download called without url or version");
            return;
        }
        // download gets false, so finishDownload does not apply the bundle itself; the result
        // handler gets the configured directUpdate flag instead.
        plugin.implementation.download(url, version, false, new PluginResultHandler(plugin, call, plugin.directUpdate));
    }

    static void runDeleteCall(CapacitorUpdaterPlugin plugin, PluginCall call) {
        String id = call.getString("id");
        // delete returns false for an unknown id or for the bundle currently in use, and either
        // case rejects the call.
        if (id != null && plugin.implementation.delete(id)) {
            call.resolve();
        } else {
            call.reject("Delete failed, id " + id + " does not exist or is in use");
        }
    }

    static void finishDirectUpdateOnMain(CapacitorUpdaterPlugin plugin, BundleInfo bundle) {
        // set refuses a bundle with no record, with error status, or without a folder; in those
        // cases nothing is served.
        if (plugin.implementation.set(bundle.getId())) {
            applyBundleOnMain(plugin, bundle);
        }
    }

    static void applyBundleOnMain(CapacitorUpdaterPlugin plugin, BundleInfo bundle) {
        // The builtin bundle is served from the app's "public" assets; any other bundle is served
        // from versions/<id> under the app files dir.
        if (bundle.isBuiltin()) {
            plugin.getBridge().setServerAssetPath("public");
        } else {
            plugin.getBridge().setServerBasePath(plugin.implementation.getBundleDir(bundle.getId()).getPath());
        }
    }

    /** Makes id the current bundle and serves it; false when the updater refuses it. */
    static boolean applyVersionAsync(CapacitorUpdaterPlugin plugin, String id) {
        if (!plugin.implementation.set(id)) {
            return false;
        }
        // The bundle passed on is read back from the updater after set succeeded, not rebuilt from
        // the id.
        plugin.getActivity().runOnUiThread(new PluginBundleRunnable(plugin, plugin.implementation.getCurrentBundle(), 0));
        return true;
    }

    static void deleteBundleAsync(CapacitorUpdaterPlugin plugin, String id) {
        // The delete result is only logged, for example "Delete of bundle abc: false", since no
        // caller waits for it.
        plugin.logger.info("Delete of bundle " + id + ": " + plugin.implementation.delete(id));
    }

    static void setChannelAsync(CapacitorUpdaterPlugin plugin, String channel) {
        // No plugin call waits for this result, so the outcome map is only logged.
        plugin.implementation.setChannel(plugin.channelUrl, channel, result -> plugin.logger.info("setChannel " + channel + ": " + result));
    }

    static void logOnMain(CapacitorUpdaterPlugin plugin, String message) {
        plugin.logger.error(message);
        // The message is logged as an error and also shown in a dialog with a single OK button.
        new AlertDialog.Builder(plugin.getActivity()).setMessage(message).setPositiveButton("OK", new PluginDialogClickListener()).show();
    }

    static void handleAlertClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static JSONArray storedConditions(CapacitorUpdaterPlugin plugin) {
        // A missing entry reads as "[]", and malformed JSON is replaced by an empty array, so both
        // cases apply no stored conditions.
        try {
            return new JSONArray(plugin.implementation.prefs.getString(DELAY_CONDITIONS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static void storeDelayConditions(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray conditions, String name) {
        // commit writes synchronously, so the conditions are on disk before the web app receives
        // the reply.
        plugin.implementation.prefs.edit().putString(name, conditions.toString()).commit();
        call.resolve();
    }

    /** Installs the next bundle at this moment (background or kill) when every condition allows it. */
    static void applyDelayConditions(CapacitorUpdaterPlugin plugin, PluginCall call, JSONArray conditions, String moment) {
        // Every condition must pass. An empty list keeps allowed true, so the install runs at the
        // first moment that is checked. A "date" condition passes once its instant is past.
        // [{"kind":"background"}] passes when checked at "background" but fails at "kill". Other
        // kinds are ignored.
        boolean allowed = true;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            String kind = condition.optString("kind");
            if ("date".equals(kind)) {
                allowed &= Instant.parse(condition.optString("value")).isBefore(Instant.now());
            } else if ("background".equals(kind) || "kill".equals(kind)) {
                allowed &= kind.equals(moment);
            }
        }
        if (allowed) {
            // The conditions are removed before the install runs, so they cannot trigger it a
            // second time.
            plugin.implementation.prefs.edit().remove(DELAY_CONDITIONS).commit();
            new PluginLifecycleRunnable(plugin, 7).run();
        }
        // Lifecycle checks pass a null call, so there is nothing to resolve.
        if (call != null) {
            call.resolve();
        }
    }

    static void runStartupTask(CapacitorUpdaterPlugin plugin) {
        new PluginLifecycleRunnable(plugin, 5).run();
        // Conditions of kind "kill" are evaluated here, at a fresh launch, against the stored
        // list.
        new PluginDelayedRunnable(plugin, "kill", storedConditions(plugin), null).run();
        // The current bundle is served on the UI thread before the app-ready deadline starts
        // counting.
        plugin.getActivity().runOnUiThread(new PluginLifecycleRunnable(plugin, 3));
        // The deadline check runs on the main looper after appReadyTimeout milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new PluginLifecycleRunnable(plugin, 4), plugin.appReadyTimeout);
        if (plugin.defaultChannel != null) {
            new PluginStringRunnable(plugin, plugin.defaultChannel, 2).run();
        }
        if (plugin.autoUpdate) {
            new PluginLifecycleRunnable(plugin, 6).run();
        }
    }

    static void runResumeTask(CapacitorUpdaterPlugin plugin) {
        // paused is cleared before the update check, so shouldSkipUpdateCheck no longer skips it.
        plugin.paused = false;
        if (plugin.autoUpdate) {
            new PluginLifecycleRunnable(plugin, 6).run();
        }
    }

    static void runPauseTask(CapacitorUpdaterPlugin plugin) {
        plugin.paused = true;
        // Conditions of kind "background" are evaluated as the app goes to the background.
        new PluginDelayedRunnable(plugin, "background", storedConditions(plugin), null).run();
    }

    static void runReloadTask(CapacitorUpdaterPlugin plugin) {
        applyBundleOnMain(plugin, plugin.implementation.getCurrentBundle());
    }

    /** Rolls back a current bundle that is still pending, as the app did not confirm it in time. */
    static void runAppReadyCheck(CapacitorUpdaterPlugin plugin) {
        BundleInfo bundle = plugin.implementation.getCurrentBundle();
        // Only a "pending" current bundle is rolled back. finishDownload saves bundles as pending,
        // and runNotifyReadyTask turns the current one into "success"; builtin, success and error
        // bundles are left alone.
        if (!"pending".equals(bundle.getStatus())) {
            return;
        }
        // The error status is saved before the reset, so set refuses this bundle from then on.
        plugin.implementation.saveBundleInfo(bundle = bundle.withStatus("error"));
        plugin.implementation.reset();
        runReloadTask(plugin);
        plugin.notifyListeners("updateFailed", new JSObject().put("bundle", bundle.toJSON()));
        String message = "Update " + bundle.getVersionName() + " was not confirmed by notifyAppReady in time, rolled back to builtin";
        plugin.getActivity().runOnUiThread(new PluginStringRunnable(plugin, message, 1));
        // Deleting the failed bundle's files runs on its own thread, apart from the UI work.
        new Thread(new PluginStringRunnable(plugin, bundle.getId(), 3)).start();
    }

    /** Deletes download temp files and bundle folders with no record or in error, but not the next one. */
    static void runCleanupTask(CapacitorUpdaterPlugin plugin) {
        CapgoUpdater updater = plugin.implementation;
        // Download temp files are kept directly in the files dir, beside the versions folder.
        for (File temp : updater.documentsDir.listFiles(new FilenameFilterDispatcher(1))) {
            temp.delete();
        }
        File[] folders = new File(updater.documentsDir, "versions").listFiles(new FilenameFilterDispatcher(0));
        // The bundle queued as next is kept even when its status is error.
        String next = updater.prefs.getString("next", "");
        for (int i = 0; folders != null && i < folders.length; i++) {
            BundleInfo bundle = updater.getBundleInfo(folders[i].getName());
            if (bundle == null) {
                // A folder with no record is removed directly, since delete returns false without
                // a record.
                CapgoUpdater.deleteDir(folders[i]);
            } else if ("error".equals(bundle.getStatus()) && !next.equals(bundle.getId())) {
                updater.delete(bundle.getId());
            }
        }
    }

    static void runUpdateCheckTask(CapacitorUpdaterPlugin plugin) {
        new UpdateCheckTask(plugin).run();
    }

    static void runDelayedInstallTask(CapacitorUpdaterPlugin plugin) {
        BundleInfo next = plugin.implementation.getNextBundle();
        if (next != null) {
            // "next" is cleared before the install starts, so the same bundle is not installed
            // twice.
            plugin.implementation.setNextBundle(null);
            new Thread(new PluginStringRunnable(plugin, next.getId(), 0)).start();
        }
    }

    static void runNotifyReadyTask(CapacitorUpdaterPlugin plugin) {
        // Whatever bundle is current, builtin included, is saved with success status; for builtin,
        // getBundleInfo still returns the BUILTIN constant.
        BundleInfo bundle = plugin.implementation.getCurrentBundle().withStatus("success");
        plugin.implementation.saveBundleInfo(bundle);
        plugin.notifyListeners("appReady", new JSObject().put("bundle", bundle.toJSON()));
    }

    static void runShakeMenuSetup(CapacitorUpdaterPlugin plugin) {
        // The plugin keeps a reference to the menu in its shakeMenu field.
        plugin.shakeMenu = new ShakeMenu(plugin);
    }
}
