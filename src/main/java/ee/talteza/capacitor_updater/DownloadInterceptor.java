/*
 * Implements Interceptor by handing every chain to DownloadService.interceptDownload and returning its
 * result unchanged.
 */
package ee.talteza.capacitor_updater;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class DownloadInterceptor implements Interceptor {

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return DownloadService.interceptDownload(chain);
    }
}
