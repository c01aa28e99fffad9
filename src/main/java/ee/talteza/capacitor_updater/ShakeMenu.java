/*
 * Developer menu that a shake of the device opens: reload the app, switch the update channel and
 * install its bundle, reset to the builtin bundle, or close. Dialogs live on the UI thread; server
 * calls run on their own threads.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Listens to the accelerometer and drives a chain of dialogs. The on...Dismissed methods clear the
 * matching dialog field, and openMenu and applyBundle read those fields as null checks.
 */
public class ShakeMenu implements SensorEventListener {
    public interface PreviewMenuAction {
        boolean run();
    }

    final CapacitorUpdaterPlugin plugin;
    final Activity activity;
    /**
     * Channel names from the last listChannels call. They are filled on a worker thread and read
     * on the UI thread only after the refresh has been posted.
     */
    final ArrayList<String> channels = new ArrayList<>();
    /**
     * Parallel to channels: index i is true when channels.get(i) is selected. refreshMenu replaces
     * the array, and the single-choice listener holds that same array.
     */
    boolean[] checked = new boolean[0];
    /**
     * Channel the menu treats as current. It starts at the plugin's default and changes only after
     * the server accepts a switch.
     */
    String channel;
    /**
     * Each dialog reference is null while that dialog is not up, because its on...Dismissed method
     * resets the field.
     */
    AlertDialog menuDialog;
    AlertDialog channelDialog;
    AlertDialog progressDialog;
    AlertDialog errorDialog;
    AlertDialog confirmDialog;
    AlertDialog infoDialog;

    public ShakeMenu(CapacitorUpdaterPlugin plugin) {
        this.plugin = plugin;
        activity = plugin.getActivity();
        channel = plugin.defaultChannel;
        // Registration happens in the constructor, so the menu listens from the moment it is
        // built; the plugin's activity must already be non-null here.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Compares the acceleration magnitude with 2.5 g, about 24.5 m/s². A device at rest reads
        // about 9.8 and never triggers, while the test's sample (30, 0, 0) gives 30 and does.
        if (Math.sqrt(x * x + y * y + z * z) > 2.5 * SensorManager.GRAVITY_EARTH) {
            // A single shake can deliver several samples over the threshold, so this can post more
            // than once. The test's second shake shows repeats leave the same menu on top.
            activity.runOnUiThread(new ShakeMenuRunnable(this, 0));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Attaches a ShakeMenuDismissListener carrying dismissMode. Callers use 0 for the menu, 1 for
     * channels, 2 for progress, 3 for error, 4 for confirm and 5 for info, so a new dialog kind
     * needs its own mode.
     */
    private AlertDialog.Builder builder(String title, int dismissMode) {
        return new AlertDialog.Builder(activity).setTitle(title).setOnDismissListener(new ShakeMenuDismissListener(this, dismissMode));
    }

    static void openMenu(ShakeMenu menu) {
        // Returns early while a menu is still up, so a second shake does not open another one.
        if (menu.menuDialog != null) {
            return;
        }
        // Row positions go to ShakeMenuPreviewAction as the action index, so reordering these
        // labels changes which action a row runs. The test taps row 1 to switch channel and row 2
        // to reset.
        ArrayList<String> items = new ArrayList<>(List.of("Reload", "Switch channel", "Reset", "Close"));
        ListView list = new ListView(menu.activity);
        list.setAdapter(new ArrayAdapter<>(menu.activity, android.R.layout.simple_list_item_1, items));
        // The title shows the version name of the bundle being served at the moment the menu
        // opens.
        String title = "Bundle " + menu.plugin.implementation.getCurrentBundle().getVersionName();
        // The dialog is created before the item listener is set because that listener needs the
        // dialog in order to dismiss it.
        menu.menuDialog = menu.builder(title, 0).setView(list).setNegativeButton("Cancel", new ShakeMenuButtonListener(menu, 1)).create();
        list.setOnItemClickListener(new ShakeMenuItemListener(menu, items, menu.menuDialog, 0));
        showDialogOnMain(menu, menu.menuDialog);
    }

    static void onMenuItemClick(ShakeMenu menu, ArrayList items, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        // The menu closes only when the chosen action returns true; every preview method below
        // returns true.
        if (new ShakeMenuPreviewAction(menu, position).run()) {
            dialog.dismiss();
        }
    }

    static boolean previewReload(ShakeMenu menu) {
        menu.activity.runOnUiThread(new ShakeMenuRunnable(menu, 1));
        return true;
    }

    static boolean previewSwitchChannel(ShakeMenu menu) {
        // Cleared first, so choosing Switch channel again does not append to the previous list.
        menu.channels.clear();
        // The server call runs on a new thread, off the UI thread. channels is filled inside the
        // callback, and the UI refresh is posted only after that.
        new Thread(() -> menu.plugin.implementation.listChannels(menu.plugin.channelUrl, result -> {
            // A missing or non-array channels value yields an empty list, so the channel dialog
            // still opens, just with no rows.
            JSONArray names = result.get("channels") instanceof JSONArray ? (JSONArray) result.get("channels") : new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                menu.channels.add(names.optString(i));
            }
            menu.activity.runOnUiThread(new ShakeMenuRunnable(menu, 4));
        })).start();
        return true;
    }

    static boolean previewReset(ShakeMenu menu) {
        // The OK button wraps a ShakeMenuRunnable in a ShakeMenuClickListener, so nothing resets
        // until the user confirms.
        menu.confirmDialog = menu.builder("Reset", 4).setMessage("Reset the app to its builtin bundle?")
                .setPositiveButton("OK", new ShakeMenuClickListener(menu, new ShakeMenuRunnable(menu, 2), 1))
                .setNegativeButton("Cancel", new ShakeMenuButtonListener(menu, 1)).create();
        showDialogOnMain(menu, menu.confirmDialog);
        return true;
    }

    static boolean previewClose(ShakeMenu menu) {
        menu.activity.runOnUiThread(new ShakeMenuRunnable(menu, 3));
        return true;
    }

    static void reloadApp(ShakeMenu menu) {
        CapacitorUpdaterPlugin.runReloadTask(menu.plugin);
    }

    static void resetApp(ShakeMenu menu) {
        // Reset comes before the reload so that the reload serves the builtin bundle; the test
        // sees the base path return to public.
        menu.plugin.implementation.reset();
        reloadApp(menu);
    }

    static void closeMenu(ShakeMenu menu) {
        // Dismisses every dialog that is still set, which lets the dismiss handlers clear their
        // fields.
        for (AlertDialog dialog : new AlertDialog[] {menu.menuDialog, menu.channelDialog, menu.progressDialog, menu.errorDialog, menu.confirmDialog, menu.infoDialog}) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /** Shows the loaded channel list, the current channel marked. */
    static void refreshMenu(ShakeMenu menu) {
        // indexOf gives -1 when the current channel is not in the list. For example, channels
        // [beta, production] with channel production give current 1 and checked [false, true];
        // with channel staging nothing is checked or preselected.
        int current = menu.channels.indexOf(menu.channel);
        menu.checked = new boolean[menu.channels.size()];
        if (current >= 0) {
            menu.checked[current] = true;
        }
        // The same checked array goes to the click listener and stays in menu.checked, so the
        // Switch button reads the row the user tapped.
        menu.channelDialog = menu.builder("Channels", 1).setSingleChoiceItems(menu.channels.toArray(new String[0]), current, new ShakeMenuClickListener(menu, menu.checked, 0))
                .setPositiveButton("Switch", new ShakeMenuButtonListener(menu, 3)).setNeutralButton("Back", new ShakeMenuButtonListener(menu, 5))
                .setNegativeButton("Close", new ShakeMenuButtonListener(menu, 4)).create();
        showDialogOnMain(menu, menu.channelDialog);
    }

    static void onChoiceClick(ShakeMenu menu, boolean[] checked, DialogInterface dialog, int which) {
        // Clearing before setting keeps at most one entry true, matching the single-choice list.
        Arrays.fill(checked, false);
        checked[which] = true;
    }

    static void onChannelItemClick(ShakeMenu menu, ArrayList items, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        // Starts a switch for the tapped row at once, without waiting for a button.
        startSwitch(menu, (String) items.get(position));
    }

    static void onChannelButton(ShakeMenu menu, DialogInterface dialog, int which) {
        // Calls startSwitch for each true entry. refreshMenu and onChoiceClick leave at most one
        // true, so this starts at most one switch, and none when no row is selected.
        for (int i = 0; i < menu.checked.length; i++) {
            if (menu.checked[i]) {
                startSwitch(menu, menu.channels.get(i));
            }
        }
    }

    private static void startSwitch(ShakeMenu menu, String channel) {
        // The progress dialog is stored before the worker thread starts, so later steps and
        // applyBundle can see it. Cancel dismisses it, and its dismiss handler then clears the
        // field.
        menu.progressDialog = menu.builder("Switching channel", 2).setMessage("Switching to " + channel).setNegativeButton("Cancel", new ShakeMenuButtonListener(menu, 1)).create();
        showDialogOnMain(menu, menu.progressDialog);
        new Thread(new ShakeMenuStringRunnable(menu, channel, 1)).start();
    }

    static void switchChannel(ShakeMenu menu, String channel) {
        CapgoUpdater updater = menu.plugin.implementation;
        // The progress dialog is captured here and in the callback, so later status text goes to
        // this dialog even after the field is cleared.
        menu.activity.runOnUiThread(new ShakeMenuDialogTask(menu.progressDialog, menu, "Setting channel " + channel));
        updater.setChannel(menu.plugin.channelUrl, channel, new ShakeMenuResultCallback(menu, menu.progressDialog, channel, updater, menu.plugin.getBridge()));
    }

    static void onChannelSwitchResult(AlertDialog dialog, Bridge bridge, CapgoUpdater updater, ShakeMenu menu, String channel, Map result) {
        // An error from setChannel stops the chain and shows the server's message; menu.channel
        // keeps its old value.
        if (result.containsKey("error")) {
            menu.activity.runOnUiThread(new ShakeMenuDialogTask(menu, dialog, "Channel " + channel + ": " + result.get("message"), 0));
            return;
        }
        // Set only after the server accepts, so the next channel list preselects the new channel
        // and the success text names it.
        menu.channel = channel;
        menu.activity.runOnUiThread(new ShakeMenuDialogTask(dialog, menu, "Checking channel " + channel + " for a bundle"));
        updater.getLatest(menu.plugin.updateUrl, channel, latest -> {
            if (latest.containsKey("error")) {
                // Kind failed selects dialog mode 0, the same mode as the setChannel error. Any
                // other kind, such as blocked, or no kind at all selects mode 3.
                menu.activity.runOnUiThread(new ShakeMenuDialogTask(menu, dialog, String.valueOf(latest.get("message")), "failed".equals(latest.get("kind")) ? 0 : 3));
                return;
            }
            menu.activity.runOnUiThread(new ShakeMenuDialogTask(menu, dialog, "Downloading version " + latest.get("version"), 2));
            // Here updater comes before channel, the reverse of the setChannel call, which selects
            // the other ShakeMenuResultCallback constructor overload.
            updater.download((String) latest.get("url"), (String) latest.get("version"), false, new ShakeMenuResultCallback(menu, dialog, updater, channel, bridge));
        });
    }

    static void onBundleDownloadResult(AlertDialog dialog, Bridge bridge, CapgoUpdater updater, ShakeMenu menu, String channel, Map result) {
        // A failed download shows its message; a successful one posts the new bundle id to the UI
        // thread.
        if (result.containsKey("error")) {
            menu.activity.runOnUiThread(new ShakeMenuDialogTask(menu, dialog, "Download failed: " + result.get("message"), 0));
        } else {
            menu.activity.runOnUiThread(new ShakeMenuStringRunnable(menu, (String) result.get("id"), 2));
        }
    }

    /** Sets and serves the downloaded bundle, unless the switch was cancelled. */
    static void applyBundle(ShakeMenu menu, String id) {
        AlertDialog dialog = menu.progressDialog;
        // The field is cleared when the progress dialog is dismissed, for example by Cancel or
        // Close. In that case the downloaded bundle is left unapplied.
        if (dialog == null) {
            return;
        }
        // A false result from applyVersionAsync leads to the error dialog that offers Reload and
        // Reset.
        if (!CapacitorUpdaterPlugin.applyVersionAsync(menu.plugin, id)) {
            showErrorMessage(dialog, menu, "Bundle " + id + " could not be set");
            return;
        }
        // Built after applying, so the version name is the new bundle's; the test expects "Channel
        // beta: now running version 2.0.0".
        String text = "Channel " + menu.channel + ": now running version " + menu.plugin.implementation.getCurrentBundle().getVersionName();
        showSuccessMessage(dialog, menu, text);
        // run is called directly, so this step runs on the current thread; the test reads the same
        // text back as the latest toast.
        new ShakeMenuStringRunnable(menu, text, 0).run();
    }

    static void showToast(ShakeMenu menu, String text) {
        Toast.makeText(menu.activity, text, Toast.LENGTH_LONG).show();
    }

    static void showDialogOnMain(ShakeMenu menu, AlertDialog dialog) {
        // There is no thread hop despite the name, so callers must already be on the UI thread.
        dialog.show();
    }

    static void dismissDialogOnMain(ShakeMenu menu, AlertDialog dialog) {
        // Like showDialogOnMain, the call happens on the caller's thread.
        dialog.dismiss();
    }

    static void showErrorMessage(AlertDialog dialog, ShakeMenu menu, String text) {
        // Both dialog runnables run inline on the calling thread, first for the dialog passed in
        // and then for the new error dialog.
        new ShakeMenuDialogRunnable(menu, dialog, 1).run();
        menu.errorDialog = menu.builder("Error", 3).setMessage(text).setPositiveButton("Reload", new ShakeMenuButtonListener(menu, 0))
                .setNegativeButton("Reset", new ShakeMenuButtonListener(menu, 2)).create();
        new ShakeMenuDialogRunnable(menu, menu.errorDialog, 0).run();
    }

    static void showInfoMessage(AlertDialog dialog, ShakeMenu menu, String text) {
        new ShakeMenuDialogRunnable(menu, dialog, 1).run();
        // The OK button uses the same listener mode, 4, as the Close button of the channel dialog.
        menu.infoDialog = menu.builder("Info", 5).setMessage(text).setPositiveButton("OK", new ShakeMenuButtonListener(menu, 4)).create();
        new ShakeMenuDialogRunnable(menu, menu.infoDialog, 0).run();
    }

    static void showSuccessMessage(AlertDialog dialog, ShakeMenu menu, String text) {
        // Updates the progress dialog in place: only its title and message change, and the field
        // keeps pointing at it.
        dialog.setTitle("Done");
        dialog.setMessage(text);
    }

    static void showProgressMessage(AlertDialog dialog, ShakeMenu menu, String text) {
        dialog.setTitle("Downloading");
        dialog.setMessage(text);
    }

    /**
     * Same in-place update as showSuccessMessage, with a different title.
     */
    static void showStatusMessage(AlertDialog dialog, ShakeMenu menu, String text) {
        dialog.setTitle("Switching channel");
        dialog.setMessage(text);
    }

    static void onReloadButton(ShakeMenu menu, DialogInterface dialog, int which) {
        reloadApp(menu);
    }

    static void onResetButton(ShakeMenu menu, DialogInterface dialog, int which) {
        resetApp(menu);
    }

    static void onCancelButton(ShakeMenu menu, DialogInterface dialog, int which) {
        // Dismisses only the dialog whose button was pressed; other open dialogs stay up.
        dialog.dismiss();
    }

    static void onCloseButton(ShakeMenu menu, DialogInterface dialog, int which) {
        closeMenu(menu);
    }

    static void onBackButton(ShakeMenu menu, DialogInterface dialog, int which) {
        // If the menu dialog is still set, openMenu returns without showing anything.
        openMenu(menu);
    }

    static void onConfirmClick(ShakeMenu menu, Runnable action, DialogInterface dialog, int which) {
        // Runs the confirmed action on the thread that delivers the click.
        action.run();
    }

    static void onMenuDismissed(ShakeMenu menu, DialogInterface dialog) {
        // Clearing this lets the next shake open a new menu.
        menu.menuDialog = null;
    }

    static void onChannelListDismissed(ShakeMenu menu, DialogInterface dialog) {
        menu.channelDialog = null;
    }

    static void onProgressDismissed(ShakeMenu menu, DialogInterface dialog) {
        // applyBundle reads this cleared field as a cancelled switch.
        menu.progressDialog = null;
    }

    static void onErrorDismissed(ShakeMenu menu, DialogInterface dialog) {
        menu.errorDialog = null;
    }

    static void onConfirmDismissed(ShakeMenu menu, DialogInterface dialog) {
        menu.confirmDialog = null;
    }

    static void onInfoDismissed(ShakeMenu menu, DialogInterface dialog) {
        menu.infoDialog = null;
    }
}
