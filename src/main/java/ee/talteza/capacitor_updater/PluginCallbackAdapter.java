/*
 * Adapter that turns result callbacks into calls on CapacitorUpdaterPlugin or on the update-check
 * timer task; which one depends on mode.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Map;

public final class PluginCallbackAdapter implements Callback, OnSuccessListener<Void> {
    public final int mode;
    /**
     * A PluginCall for modes 0 and 2 and for onSuccess; for any other mode, an UpdateCheckTask.
     */
    public final Object target;

    public PluginCallbackAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onSuccess(Void result) {
        // Casts the target to PluginCall, whatever the mode.
        CapacitorUpdaterPlugin.resolveVoidCall((PluginCall) target, result);
    }

    @Override
    public void callback(Map map) {
        switch (mode) {
            case 0:
                CapacitorUpdaterPlugin.resolveLatestCall((PluginCall) target, map);
                return;
            case 2:
                CapacitorUpdaterPlugin.resolveChannelCall((PluginCall) target, map);
                return;
            // Mode 1, mode 3 and every other value reach the timer task's result handler; the
            // update check uses mode 3.
            default:
                UpdateCheckTask.onLatestResult((UpdateCheckTask) target, map);
                return;
        }
    }
}
