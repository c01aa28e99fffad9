/*
 * FilenameFilter whose mode, fixed at construction, picks the acceptance rule: mode 0 uses
 * CapgoUpdater's bundle-file check.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FilenameFilter;

public final class FilenameFilterDispatcher implements FilenameFilter {
    public final int mode;

    public FilenameFilterDispatcher(int mode) {
        this.mode = mode;
    }

    @Override public final boolean accept(File file, String name) {
        switch (mode) {
            case 0:
                return CapgoUpdater.acceptBundleFile(file, name);
            // Every mode other than 0, not only 1, uses DownloadService's temp-file check.
            default:
                return DownloadService.acceptTempFile(file, name);
        }
    }
}
