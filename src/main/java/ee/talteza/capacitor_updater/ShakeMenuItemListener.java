/*
 * List item listener for ShakeMenu dialogs that forwards a tapped row, with its item list and
 * dialog, to onMenuItemClick in mode 0 or onChannelItemClick in any other mode.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ShakeMenuItemListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final ShakeMenu menu;
    /**
     * Held by reference, so changes made to this list after construction are what the handler sees
     * at click time.
     */
    public final ArrayList items;
    public final AlertDialog dialog;

    public ShakeMenuItemListener(ShakeMenu shakeMenu, ArrayList arrayList, AlertDialog alertDialog, int mode) {
        this.mode = mode;
        menu = shakeMenu;
        items = arrayList;
        dialog = alertDialog;
    }

    /**
     * The adapter view, row view, position and row id are forwarded unchanged alongside the stored
     * list and dialog.
     */
    @Override public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        switch (mode) {
            case 0:
                ShakeMenu.onMenuItemClick(menu, items, dialog, adapterView, view, position, id);
                return;
            default:
                ShakeMenu.onChannelItemClick(menu, items, dialog, adapterView, view, position, id);
                return;
        }
    }
}
