/* WorkManager worker that downloads a bundle zip to a file and reports its progress. */
package ee.talteza.capacitor_updater;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Worker {
    public DownloadService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // A network interceptor forces an uncompressed response for this request.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new DownloadInterceptor()).build();
        Request request;
        try {
            // The URL comes from the input data written by DownloadWorkerManager.enqueue; a
            // malformed one becomes a failure result instead of an exception.
            request = new Request.Builder().url(getInputData().getString("url")).build();
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return failure("Download failed with status " + response.code());
            }
            // contentLength is -1 when the server does not send it, and the reported percent then
            // stays 0.
            long total = response.body().contentLength(), done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(getInputData().getString("file"))) {
                for (int n, last = -1; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, with total 200000 and done 50000, percent is 50000 * 100 /
                    // 200000 = 25.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Progress is published only when the percent changes, so there are at most
                    // 101 updates.
                    if (percent != last) {
                        setProgressAsync(new Data.Builder().putInt("percent", last = percent).build());
                    }
                }
            }
            return Result.success();
        } catch (IOException e) {
            return failure(e.getMessage());
        }
    }

    private static Result failure(String message) {
        return Result.failure(new Data.Builder().putString("error", message).build());
    }

    static Response interceptDownload(Interceptor.Chain chain) throws IOException {
        // Asking for identity encoding keeps the byte count in line with Content-Length, so the
        // percentage holds.
        return chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "identity").build());
    }

    static boolean acceptTempFile(File dir, String name) {
        // Accepts the "<id>.tmp" names that CapgoUpdater.download gives its temp zips.
        return name.endsWith(".tmp");
    }
}
