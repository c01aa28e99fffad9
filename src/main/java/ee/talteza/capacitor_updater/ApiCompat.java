/*
 * Static pass-through wrappers for newer Android APIs: process exit history, window inset building
 * and system bar appearance.
 */
package ee.talteza.capacitor_updater;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class ApiCompat {
    public static List getHistoricalExitReasons(ActivityManager am, String packageName) {
        // A pid of 0 asks for records from any process of the package, and at most 8 records come
        // back.
        return am.getHistoricalProcessExitReasons(packageName, 0, 8);
    }

    public static void setBuilderInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    public static void setLightStatusBars(WindowInsetsController controller) {
        // Passing the same value as both appearance and mask changes only those flag bits and
        // leaves other appearance flags as they were.
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
