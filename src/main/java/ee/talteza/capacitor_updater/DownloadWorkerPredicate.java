/*
 * Predicate that casts each element to d0_2 and takes its answer from
 * DownloadWorkerManager.isActiveWork; an element of any other type throws ClassCastException.
 */
package ee.talteza.capacitor_updater;

import h1.d0_2;

import java.util.function.Predicate;

public final class DownloadWorkerPredicate implements Predicate {
    @Override public final boolean test(Object obj) {
        return ee.talteza.capacitor_updater.DownloadWorkerManager.isActiveWork((d0_2) obj);
    }
}
