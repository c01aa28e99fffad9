/*
 * Dialog button listener for ShakeMenu whose mode picks the handler: 0 reload, 1 cancel, 2 reset,
 * 3 channel, 4 close, and any other value back.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuButtonListener(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        menu = shakeMenu;
    }

    /**
     * The dialog and the which value from Android pass through untouched, so each handler can tell
     * for itself which button or item produced the click.
     */
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                ShakeMenu.onReloadButton(menu, dialogInterface, which);
                return;
            case 1:
                ShakeMenu.onCancelButton(menu, dialogInterface, which);
                return;
            case 2:
                ShakeMenu.onResetButton(menu, dialogInterface, which);
                return;
            case 3:
                ShakeMenu.onChannelButton(menu, dialogInterface, which);
                return;
            case 4:
                ShakeMenu.onCloseButton(menu, dialogInterface, which);
                return;
            // Out-of-range modes act as the back button rather than failing.
            default:
                ShakeMenu.onBackButton(menu, dialogInterface, which);
                return;
        }
    }
}
