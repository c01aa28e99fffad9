/*
 * Implements p_2 by handing every chain to DownloadService.interceptDownload and returning its
 * result unchanged.
 */
package ee.talteza.capacitor_updater;

import n3.p_2;

public final class DownloadInterceptor implements p_2 {

    @Override
    public final n3.w a(s3.g_2 chain) {
        return ee.talteza.capacitor_updater.DownloadService.interceptDownload(chain);
    }
}
