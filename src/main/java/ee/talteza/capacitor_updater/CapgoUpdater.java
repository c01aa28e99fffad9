/*
 * The updater core: bundle records and folders, the update server's JSON calls and background
 * bundle downloads. Events reach the plugin through the abstract hooks.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields must be set before any method is used. Records are stored in prefs as JSON
 * under "bundle_<id>", and the keys "current", "next" and "deviceId" hold single strings.
 */
public abstract class CapgoUpdater {
    public Activity activity;
    public File documentsDir;
    public SharedPreferences prefs;
    public String appId;
    final Logger logger;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Maps a download's bundle id to its caller's callback. The entry is added in download and
     * removed in finishDownload, which runs from a WorkInfo observer.
     */
    private final Map<String, Callback> downloads = new ConcurrentHashMap<>();

    public CapgoUpdater(Logger logger) {
        this.logger = logger;
    }

    public abstract void notifyDownload(String id, int percent);

    public abstract void notifyListeners(String eventName, Map<String, Object> data);

    public abstract void directUpdateFinish(BundleInfo latest);

    public BundleInfo getBundleInfo(String id) {
        String json = id == null ? null : prefs.getString("bundle_" + id, null);
        try {
            // "builtin" is never read from prefs. A null or unknown id gives null, and so does a
            // record that fails to parse as JSON.
            return BundleInfo.BUILTIN.getId().equals(id) ? BundleInfo.BUILTIN : json == null ? null : BundleInfo.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public BundleInfo getCurrentBundle() {
        BundleInfo current = getBundleInfo(prefs.getString("current", null));
        // If no current id is stored, or its record is gone, the current bundle is BUILTIN.
        return current == null ? BundleInfo.BUILTIN : current;
    }

    public void saveBundleInfo(BundleInfo bundle) {
        // commit writes synchronously, so the record is readable as soon as this returns.
        prefs.edit().putString("bundle_" + bundle.getId(), bundle.toJSON().toString()).commit();
    }

    public File getBundleDir(String id) {
        return new File(documentsDir, "versions/" + id);
    }

    public boolean set(String id) {
        BundleInfo bundle = getBundleInfo(id);
        // Refuses an unknown id, a bundle in error, or a bundle whose folder is missing; only then
        // is it stored as current.
        if (bundle == null || "error".equals(bundle.getStatus()) || !getBundleDir(id).isDirectory()) {
            return false;
        }
        return prefs.edit().putString("current", id).commit();
    }

    public void reset() {
        prefs.edit().remove("current").commit();
    }

    public boolean delete(String id) {
        // The bundle in use cannot be deleted, so the bundle being served always has its files.
        if (getBundleInfo(id) == null || id.equals(getCurrentBundle().getId())) {
            return false;
        }
        deleteDir(getBundleDir(id));
        return prefs.edit().remove("bundle_" + id).commit();
    }

    public BundleInfo getNextBundle() {
        return getBundleInfo(prefs.getString("next", null));
    }

    public void setNextBundle(String id) {
        // A null id clears the entry, since putString with a null value removes the key.
        prefs.edit().putString("next", id).commit();
    }

    static void deleteDir(File file) {
        // listFiles returns null for a plain file, which ends the recursion at leaves before the
        // file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    static boolean acceptBundleFile(File dir, String name) {
        // Only directories are accepted, so bundle folders pass and stray files do not.
        return new File(dir, name).isDirectory();
    }

    private String deviceId() {
        String id = prefs.getString("deviceId", null);
        // A random id is generated once and persisted, so every later request sends the same
        // device_id.
        if (id == null) {
            prefs.edit().putString("deviceId", id = UUID.randomUUID().toString()).commit();
        }
        return id;
    }

    public void getLatest(String url, String channel, Callback callback) {
        JSObject body = new JSObject().put("app_id", appId).put("device_id", deviceId()).put("version_name", getCurrentBundle().getVersionName()).put("platform", "android");
        // defaultChannel is added only when a channel is given.
        post(url, channel == null ? body : body.put("defaultChannel", channel), callback);
    }

    public void setChannel(String url, String channel, Callback callback) {
        post(url, new JSObject().put("app_id", appId).put("device_id", deviceId()).put("channel", channel), callback);
    }

    public void listChannels(String url, Callback callback) {
        // A null body makes post send a GET.
        post(url, null, callback);
    }

    /** POSTs body as JSON, or GETs without one, and calls back with the answer or a failure. */
    private void post(String url, JSObject body, Callback callback) {
        // These defaults mean every failure path, including exceptions, reports kind "failed" and
        // error "response_error" unless the server supplies its own.
        Map<String, Object> result = new HashMap<>();
        result.put("kind", "failed");
        result.put("statusCode", 0);
        result.put("error", "response_error");
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (body != null) {
                request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
            }
            try (Response response = client.newCall(request.build()).execute()) {
                result.put("statusCode", response.code());
                // Error answers must also be JSON; any other body throws JSONException, and its
                // message is reported instead.
                JSONObject answer = new JSONObject(response.body().string());
                if (response.isSuccessful()) {
                    // A success replaces the whole map with the server's answer, so the default
                    // failure fields are dropped.
                    result = InternalUtils.jsonToMap(answer);
                } else {
                    result.put("error", answer.optString("error", "response_error"));
                    result.put("message", answer.optString("message", "Server answered " + response.code()));
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers a malformed URL rejected by Request.Builder.url.
            result.put("message", String.valueOf(e.getMessage()));
        }
        // The callback runs exactly once, on the thread that called post.
        callback.callback(result);
    }

    public void download(String url, String version, boolean direct, Callback callback) {
        // One fresh random id names the record, the temp file and the WorkManager tag of this
        // download.
        String id = UUID.randomUUID().toString();
        saveBundleInfo(new BundleInfo(id, version, "downloading"));
        downloads.put(id, callback);
        DownloadWorkerManager.enqueue(activity, id, url, new File(documentsDir, id + ".tmp"));
        // LiveData.observeForever must be called on the main thread, so the observer is registered
        // there.
        activity.runOnUiThread(() -> WorkManager.getInstance(activity).getWorkInfosByTagLiveData(id).observeForever(new PluginResultHandler(this, id, direct)));
    }

    public static void handleWorkInfoUpdate(CapgoUpdater updater, String id, boolean direct, List<WorkInfo> infos) {
        for (WorkInfo info : infos) {
            WorkInfo.State state = info.getState();
            if (state == WorkInfo.State.RUNNING) {
                updater.notifyDownload(id, info.getProgress().getInt("percent", 0));
            } else if (state.isFinished() && updater.downloads.containsKey(id)) {
                // A failed or cancelled work's message comes from the worker's "error" output; if
                // it is absent, the message is the string "null".
                updater.finishDownload(id, direct, state == WorkInfo.State.SUCCEEDED ? null : String.valueOf(info.getOutputData().getString("error")));
            }
        }
    }

    private void finishDownload(String id, boolean direct, String error) {
        Callback callback = downloads.remove(id);
        BundleInfo bundle = getBundleInfo(id);
        File temp = new File(documentsDir, id + ".tmp");
        if (error == null) {
            try {
                unzip(temp, getBundleDir(id));
            } catch (IOException e) {
                error = "Unzip failed: " + e.getMessage();
            }
        }
        // The temp zip is deleted on success and on failure alike.
        temp.delete();
        if (error != null) {
            saveBundleInfo(bundle.withStatus("error"));
            notifyListeners("downloadFailed", Map.of("version", bundle.getVersionName()));
            callback.callback(Map.of("error", "download_failed", "message", error));
            return;
        }
        // The new bundle stays "pending" until the app confirms it; runAppReadyCheck rolls back a
        // current bundle still in that state.
        saveBundleInfo(bundle = bundle.withStatus("pending"));
        notifyDownload(id, 100);
        notifyListeners("downloadComplete", Map.of("bundle", bundle.toJSON()));
        if (direct) {
            directUpdateFinish(bundle);
        }
        callback.callback(bundle.toMap());
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Each entry name is resolved under the bundle folder, with parent folders created
                // as needed.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
