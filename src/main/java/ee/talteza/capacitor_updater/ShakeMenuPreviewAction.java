/*
 * Preview menu action for ShakeMenu: modes 0 to 2 preview reload, channel switch and reset, and
 * any other value previews close.
 */
package ee.talteza.capacitor_updater;

public final class ShakeMenuPreviewAction implements ShakeMenu.PreviewMenuAction {
    public final int mode;
    public final ShakeMenu menu;

    public ShakeMenuPreviewAction(ShakeMenu shakeMenu, int mode) {
        this.mode = mode;
        menu = shakeMenu;
    }

    /**
     * Returns whatever boolean the chosen ShakeMenu method returns, unchanged.
     */
    @Override public final boolean run() {
        switch (mode) {
            case 0:
                return ShakeMenu.previewReload(menu);
            case 1:
                return ShakeMenu.previewSwitchChannel(menu);
            case 2:
                return ShakeMenu.previewReset(menu);
            // Unknown modes fall through to close instead of raising an error.
            default:
                return ShakeMenu.previewClose(menu);
        }
    }
}
