/*
 * Predicate that casts each element to WorkInfo and takes its answer from
 * DownloadWorkerManager.isActiveWork; an element of any other type throws ClassCastException.
 */
package ee.talteza.capacitor_updater;

import androidx.work.WorkInfo;

import java.util.function.Predicate;

public final class DownloadWorkerPredicate implements Predicate {
    @Override public final boolean test(Object obj) {
        return DownloadWorkerManager.isActiveWork((WorkInfo) obj);
    }
}
