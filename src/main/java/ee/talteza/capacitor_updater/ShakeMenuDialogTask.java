/*
 * Runnable that writes a text message into a ShakeMenu dialog; mode chooses error, success,
 * progress, info or status display. The three-argument constructor always builds mode 4, the
 * status message. The four-argument constructor takes the mode explicitly. Every target receives
 * dialog, menu and text in that order.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuDialogTask implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final String text;
    public final AlertDialog dialog;

    /**
     * Mode is fixed at 4 here, which run's default branch maps to showStatusMessage.
     */
    public ShakeMenuDialogTask(AlertDialog alertDialog, ShakeMenu shakeMenu, String text) {
        mode = 4;
        menu = shakeMenu;
        this.text = text;
        dialog = alertDialog;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ShakeMenu.showErrorMessage(dialog, menu, text);
                return;
            case 1:
                ShakeMenu.showSuccessMessage(dialog, menu, text);
                return;
            case 2:
                ShakeMenu.showProgressMessage(dialog, menu, text);
                return;
            case 3:
                ShakeMenu.showInfoMessage(dialog, menu, text);
                return;
            // Mode 4, and any other value outside 0 to 3, shows a status message.
            default:
                ShakeMenu.showStatusMessage(dialog, menu, text);
                return;
        }
    }

    public ShakeMenuDialogTask(ShakeMenu shakeMenu, AlertDialog alertDialog, String text, int mode) {
        this.mode = mode;
        menu = shakeMenu;
        dialog = alertDialog;
        this.text = text;
    }
}
