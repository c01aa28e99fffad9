/* Enqueues bundle downloads on WorkManager and tells whether one is running. */
package ee.talteza.capacitor_updater;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;

public final class DownloadWorkerManager {
    static final String TAG = "capacitor_updater_download";

    static void enqueue(Context context, String id, String url, File file) {
        Data input = new Data.Builder().putString("url", url).putString("file", file.getPath()).build();
        // The shared TAG lets isDownloading find every download, and the id tag lets
        // CapgoUpdater.download observe this one work.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadService.class).addTag(TAG).addTag(id).setInputData(input).build());
    }

    static boolean isActiveWork(WorkInfo info) {
        // Any state that is not finished counts as active, whether enqueued, blocked or running.
        return !info.getState().isFinished();
    }

    static boolean isDownloading(Context context) {
        try {
            // get blocks until WorkManager answers; any exception is reported as no download
            // running.
            return WorkManager.getInstance(context).getWorkInfosByTag(TAG).get().stream().anyMatch(new DownloadWorkerPredicate());
        } catch (Exception e) {
            return false;
        }
    }
}
