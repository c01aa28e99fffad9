/*
 * Stateless dialog click listener that forwards the dialog and the clicked index to
 * CapacitorUpdaterPlugin.handleAlertClick.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class PluginDialogClickListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) {
        CapacitorUpdaterPlugin.handleAlertClick(dialog, which);
    }
}
