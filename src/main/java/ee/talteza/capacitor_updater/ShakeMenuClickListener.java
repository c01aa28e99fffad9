/*
 * Dialog click listener for ShakeMenu whose mode decides how the extra object is read. In mode 0
 * it is the boolean array of a choice dialog, passed to onChoiceClick. In any other mode it is a
 * Runnable, passed to onConfirmClick.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ShakeMenu menu;
    /**
     * Its type must match the mode, or the cast in onClick throws ClassCastException.
     */
    public final Object extra;

    public ShakeMenuClickListener(ShakeMenu shakeMenu, Object extra, int mode) {
        this.mode = mode;
        menu = shakeMenu;
        this.extra = extra;
    }

    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                ShakeMenu.onChoiceClick(menu, (boolean[]) extra, dialogInterface, which);
                return;
            default:
                ShakeMenu.onConfirmClick(menu, (Runnable) extra, dialogInterface, which);
                return;
        }
    }
}
