/*
 * Runnable that shows an AlertDialog through ShakeMenu in mode 0 and dismisses it in any other
 * mode, so either step can be posted as a task.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

public final class ShakeMenuDialogRunnable implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final AlertDialog dialog;

    public ShakeMenuDialogRunnable(ShakeMenu shakeMenu, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        menu = shakeMenu;
        // Captured at construction, so the runnable acts on this exact dialog instance even if
        // ShakeMenu later holds another.
        dialog = alertDialog;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ShakeMenu.showDialogOnMain(menu, dialog);
                return;
            default:
                ShakeMenu.dismissDialogOnMain(menu, dialog);
                return;
        }
    }
}
