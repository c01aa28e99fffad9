/*
 * Runnable that performs one ShakeMenu action chosen by mode: 0 opens the menu, 1 reloads the app,
 * 2 resets it, 3 closes the menu, and any other value refreshes it.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuRunnable implements Runnable {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuRunnable(ShakeMenu shakeMenu, int i) {
        mode = i;
        menu = shakeMenu;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ee.talteza.capacitor_updater.ShakeMenu.openMenu(menu);
                return;
            case 1:
                ee.talteza.capacitor_updater.ShakeMenu.reloadApp(menu);
                return;
            case 2:
                ee.talteza.capacitor_updater.ShakeMenu.resetApp(menu);
                return;
            case 3:
                ee.talteza.capacitor_updater.ShakeMenu.closeMenu(menu);
                return;
            // Out-of-range modes refresh the menu rather than failing.
            default:
                ee.talteza.capacitor_updater.ShakeMenu.refreshMenu(menu);
                return;
        }
    }
}
