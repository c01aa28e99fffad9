/*
 * Runnable that performs one ShakeMenu action chosen by mode: 0 opens the menu, 1 reloads the app,
 * 2 resets it, 3 closes the menu, and any other value refreshes it.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuRunnable implements Runnable {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuRunnable(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        menu = shakeMenu;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ShakeMenu.openMenu(menu);
                return;
            case 1:
                ShakeMenu.reloadApp(menu);
                return;
            case 2:
                ShakeMenu.resetApp(menu);
                return;
            case 3:
                ShakeMenu.closeMenu(menu);
                return;
            // Out-of-range modes refresh the menu rather than failing.
            default:
                ShakeMenu.refreshMenu(menu);
                return;
        }
    }
}
