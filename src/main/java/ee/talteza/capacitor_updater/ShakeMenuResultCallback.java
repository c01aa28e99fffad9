/*
 * Callback that passes a result map from the updater to ShakeMenu, together with the dialog,
 * bridge, updater, menu and text captured at construction. The order of the constructor arguments
 * selects the mode. (dialog, updater, text) builds mode 1, for bundle download results. (dialog,
 * text, updater) builds mode 0, for channel switch results.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.Bridge;

import java.util.Map;

public final class ShakeMenuResultCallback implements Callback {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog dialog;
    public final CapgoUpdater updater;
    public final String text;
    public final Bridge bridge;

    public ShakeMenuResultCallback(ShakeMenu shakeMenu, AlertDialog alertDialog, CapgoUpdater capgoUpdater, String text, Bridge bridge) {
        mode = 1;
        menu = shakeMenu;
        dialog = alertDialog;
        updater = capgoUpdater;
        this.text = text;
        this.bridge = bridge;
    }

    /**
     * Both handlers take the same arguments in the same order; only the target method differs.
     */
    @Override public final void callback(Map map) {
        switch (mode) {
            case 0:
                ShakeMenu.onChannelSwitchResult(dialog, bridge, updater, menu, text, map);
                return;
            default:
                ShakeMenu.onBundleDownloadResult(dialog, bridge, updater, menu, text, map);
                return;
        }
    }

    /**
     * Mode 0 constructor; it differs from the one above only in the order of text and updater.
     */
    public ShakeMenuResultCallback(ShakeMenu shakeMenu, AlertDialog alertDialog, String text, CapgoUpdater capgoUpdater, Bridge bridge) {
        mode = 0;
        menu = shakeMenu;
        dialog = alertDialog;
        this.text = text;
        updater = capgoUpdater;
        this.bridge = bridge;
    }
}
