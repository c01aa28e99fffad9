/*
 * Runnable that hands a string to a ShakeMenu action chosen by mode: 0 shows it as a toast, 1
 * switches channel with it, and any other value applies a bundle with it.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuStringRunnable implements Runnable {
    public final int mode;
    public final ShakeMenu menu;
    public final String value;

    public ShakeMenuStringRunnable(ShakeMenu shakeMenu, String value, int mode) {
        this.mode = mode;
        menu = shakeMenu;
        // Passed as is, with no null or empty check here.
        this.value = value;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ShakeMenu.showToast(menu, value);
                return;
            case 1:
                ShakeMenu.switchChannel(menu, value);
                return;
            default:
                ShakeMenu.applyBundle(menu, value);
                return;
        }
    }
}
