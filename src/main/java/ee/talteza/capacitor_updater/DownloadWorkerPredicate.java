/*
 * Predicate over WorkInfo that takes its answer from DownloadWorkerManager.isActiveWork.
 */
package ee.talteza.capacitor_updater;

import androidx.work.WorkInfo;

import java.util.function.Predicate;

public final class DownloadWorkerPredicate implements Predicate<WorkInfo> {
    @Override public final boolean test(WorkInfo info) {
        return DownloadWorkerManager.isActiveWork(info);
    }
}
