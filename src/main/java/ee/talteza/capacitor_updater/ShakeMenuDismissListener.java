/*
 * Dismiss listener that tells ShakeMenu which dialog closed by calling a per-dialog handler: 0
 * main menu, 1 channel list, 2 progress, 3 error, 4 confirmation, and any other mode the info
 * dialog.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Each instance serves one dialog kind. The mode must match the dialog the listener is
     * attached to, because nothing here inspects the dialog itself.
     */
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuDismissListener(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        menu = shakeMenu;
    }

    /**
     * Only the dismissed dialog is passed on; any state cleanup is left to the ShakeMenu handler.
     */
    @Override public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                ShakeMenu.onMenuDismissed(menu, dialogInterface);
                return;
            case 1:
                ShakeMenu.onChannelListDismissed(menu, dialogInterface);
                return;
            case 2:
                ShakeMenu.onProgressDismissed(menu, dialogInterface);
                return;
            case 3:
                ShakeMenu.onErrorDismissed(menu, dialogInterface);
                return;
            case 4:
                ShakeMenu.onConfirmDismissed(menu, dialogInterface);
                return;
            default:
                ShakeMenu.onInfoDismissed(menu, dialogInterface);
                return;
        }
    }
}
