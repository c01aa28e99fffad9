/* Each job of the plugin through the bridge, against the update server stand-in. */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ListView;

import com.getcapacitor.JSObject;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Robolectric runs the plugin with Android framework shadows on the JVM. Each test builds fresh
 * Host instances against one update server rooted in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CapacitorUpdaterPluginTest {
    /**
     * The temporary folder is the server's file root, so the files that bundle writes here are
     * what the server serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    /**
     * A new server per test keeps bundles from one test out of the next; stopServer shuts it down
     * after each test.
     */
    @Before public void startServer() throws Exception {
        server = new UpdateServer(folder.getRoot());
    }

    @After public void stopServer() {
        server.stop();
    }

    /**
     * Writes <channel>/<version>.zip holding one index.html whose text is the version; for
     * example, bundle("beta", "2.0.0") creates beta/2.0.0.zip.
     */
    private void bundle(String channel, String version) throws Exception {
        File zip = new File(folder.getRoot(), channel + "/" + version + ".zip");
        // Creates the channel directory first, because FileOutputStream does not create parent
        // directories.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(version.getBytes());
        }
    }

    /**
     * Arguments alternate key and value, and each key must be a String; an odd count throws
     * ArrayIndexOutOfBoundsException at config[i + 1]. The update and channel URLs are put first,
     * so a later pair with the same key replaces them.
     */
    private Host host(Object... config) throws Exception {
        JSONObject json = new JSONObject().put("updateUrl", server.url("/updates")).put("channelUrl", server.url("/channel_self"));
        for (int i = 0; i < config.length; i += 2) {
            json.put((String) config[i], config[i + 1]);
        }
        return new Host(json, new FakeAppUpdateManager(RuntimeEnvironment.getApplication()));
    }

    /**
     * Uses the same key-value pairing as host to build the arguments of a plugin call.
     */
    private static JSObject data(Object... pairs) {
        JSObject data = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Walks one bundle through its life: found by getLatest, downloaded as pending, set, refused
     * deletion while in use, freed by reset and then deleted.
     */
    @Test public void downloadsSetsResetsAndDeletesBundles() throws Exception {
        bundle("production", "1.0.1");
        Host host = host();
        JSObject latest = (JSObject) host.call("getLatest", data());
        assertEquals("1.0.1", latest.getString("version"));
        JSObject bundle = (JSObject) host.call("download", data("url", latest.getString("url"), "version", "1.0.1"));
        assertEquals("pending", bundle.getString("status"));
        // host.has matches an event name followed by its JSON payload, as in "download {", so this
        // checks that both the progress and completion events fired.
        assertTrue(host.has("download {") && host.has("downloadComplete"));
        String id = bundle.getString("id");
        // Failed calls come back as a String and successful ones as a JSObject; an unknown id is
        // refused.
        assertTrue(host.call("set", data("id", "nope")) instanceof String);
        assertTrue(host.call("set", data("id", id)) instanceof JSObject);
        // set switches the served path asynchronously, so the test polls instead of asserting at
        // once.
        Host.await(() -> host.bridge.getServerBasePath().endsWith("versions/" + id));
        assertTrue(new File(host.bridge.getServerBasePath(), "index.html").isFile());
        // Deleting the bundle being served is refused. After reset to public, the same delete
        // succeeds and removes the bundle's directory.
        assertTrue(host.call("delete", data("id", id)) instanceof String);
        host.call("reset", data());
        assertEquals("public", host.bridge.getServerBasePath());
        assertTrue(host.call("delete", data("id", id)) instanceof JSObject);
        assertFalse(host.plugin.implementation.getBundleDir(id).exists());
    }

    @Test public void failuresComeBackAsErrors() throws Exception {
        Host host = host();
        // No zip was written for production/9, so the download is refused and a downloadFailed
        // event carries the requested version.
        assertTrue(host.call("download", data("url", server.url("/bundles/production/9.zip"), "version", "9")) instanceof String);
        Host.await(() -> host.has("downloadFailed"));
        assertTrue(host.has("downloadFailed {\"version\":\"9\"}"));
        assertEquals("Channel nope not found", host.call("setChannel", data("channel", "nope")));
        // Points the update URL at port 1 of localhost, where the test runs no server. getLatest
        // still resolves, with kind failed rather than an error result.
        host.plugin.updateUrl = "http://127.0.0.1:1/updates";
        assertEquals("failed", ((JSObject) host.call("getLatest", data())).getString("kind"));
        // A Host with empty config and no update manager gets an error string from
        // getAppUpdateInfo.
        Host real = new Host(new JSONObject(), null);
        assertTrue(real.call("getAppUpdateInfo", data()) instanceof String);
    }

    @Test public void updateCheckDownloadsNextBundleAndInstallsItWhenConditionsAllow() throws Exception {
        // With no bundle on the server, auto-update reports noNeedUpdate for the builtin bundle
        // with kind blocked.
        Host empty = host("autoUpdate", true);
        Host.await(() -> empty.has("noNeedUpdate"));
        assertTrue(empty.events.toString(), empty.has("noNeedUpdate {\"bundle\":{\"id\":\"builtin\"") && empty.events.toString().contains("\"kind\":\"blocked\""));
        // An unknown kind normalizes to up_to_date.
        assertEquals("up_to_date", CapacitorUpdaterPlugin.normalizeUpdateKind(empty.plugin, "other"));
        bundle("production", "1.0.2");
        Host host = host("autoUpdate", true);
        // Once 1.0.2 exists, a new auto-update host finds it and stores it as the next bundle
        // instead of applying it at once.
        Host.await(() -> host.has("updateAvailable"));
        String next = host.plugin.implementation.getNextBundle().getId();
        // Each delay-condition set replaces the previous one. A kill condition and a date far in
        // the future each keep the next bundle from loading on pause, so the path stays public.
        for (String refused : new String[] {"{\"kind\":\"kill\"}", "{\"kind\":\"date\",\"value\":\"2999-01-01T00:00:00Z\"}"}) {
            host.call("setMultiDelay", data("delayConditions", new JSONArray("[" + refused + "]")));
            host.bridge.onPause();
            // settle drains pending work, so a bundle applied by mistake would already show in the
            // base path.
            Host.settle();
            assertEquals("public", host.bridge.getServerBasePath());
        }
        // The pause itself meets the background condition and the date is in the past, so this
        // pause loads the next bundle.
        host.call("setMultiDelay", data("delayConditions", new JSONArray("[{\"kind\":\"background\"},{\"kind\":\"date\",\"value\":\"2000-01-01T00:00:00Z\"}]")));
        host.bridge.onPause();
        Host.await(() -> host.bridge.getServerBasePath().endsWith(next));
        assertEquals("1.0.2", host.plugin.implementation.getCurrentBundle().getVersionName());
        bundle("production", "1.0.3");
        // With directUpdate the new bundle 1.0.3 is served without a pause, and updateAvailable
        // still fires.
        Host direct = host("autoUpdate", true, "directUpdate", true);
        Host.await(() -> direct.bridge.getServerBasePath().endsWith(direct.plugin.implementation.getCurrentBundle().getId()) && direct.has("updateAvailable"));
        assertEquals("1.0.3", direct.plugin.implementation.getCurrentBundle().getVersionName());
    }

    /**
     * Startup flow: a confirmed bundle survives the ready timeout, an unconfirmed one is rolled
     * back after a restart, and leftover files are removed at start.
     */
    @Test public void unconfirmedBundleIsRolledBackAtStartAndStrayFilesAreCleaned() throws Exception {
        bundle("production", "1.0.1");
        Host host = host("appReadyTimeout", 1000);
        JSObject latest = (JSObject) host.call("getLatest", data());
        String confirmed = ((JSObject) host.call("download", data("url", latest.getString("url"), "version", "1.0.1"))).getString("id");
        host.call("set", data("id", confirmed));
        host.call("notifyAppReady", data());
        // Advances the main looper clock by 2 s, past the 1000 ms appReadyTimeout, so any pending
        // timeout would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.has("appReady") && !host.has("updateFailed"));
        String pending = ((JSObject) host.call("download", data("url", latest.getString("url"), "version", "1.0.1"))).getString("id");
        host.call("set", data("id", pending));
        File files = host.activity.getFilesDir();
        // Creates a stray temp file and an unknown version directory, both of which the next start
        // must remove.
        assertTrue(new File(files, "x.tmp").createNewFile() && new File(files, "versions/stray").mkdirs());
        // A second Host on the same files directory acts as a restart; it first serves the
        // unconfirmed bundle.
        Host restarted = host("appReadyTimeout", 1000);
        assertFalse(new File(files, "x.tmp").exists() || new File(files, "versions/stray").exists());
        assertTrue(restarted.bridge.getServerBasePath().endsWith(pending));
        // No notifyAppReady was sent this time. After the timeout the bundle is deleted,
        // updateFailed fires, the path returns to public and an alert is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.await(() -> !host.plugin.implementation.getBundleDir(pending).exists());
        assertTrue(restarted.has("updateFailed") && restarted.bridge.getServerBasePath().equals("public"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(host.plugin.implementation.getBundleDir(pending).exists());
    }

    @Test public void playUpdatesReachTheWebApp() throws Exception {
        Host host = host();
        FakeAppUpdateManager fake = (FakeAppUpdateManager) host.plugin.appUpdateManager;
        // Version code 42 is echoed back as availableVersionCode.
        fake.setUpdateAvailable(42);
        assertEquals(42, ((JSObject) host.call("getAppUpdateInfo", data())).getInt("availableVersionCode"));
        fake.getAppUpdateInfo().addOnSuccessListener(info -> fake.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, host.activity, 1));
        // Lets the success listener start the flexible flow before the fake is driven through
        // accept, download start and download complete.
        Host.settle();
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        // The install state change reaches the web app as an onFlexibleUpdateStateChange event.
        assertTrue(host.has("onFlexibleUpdateStateChange {\"installStatus\":11"));
        // completeFlexibleUpdate succeeds once the fake download has completed.
        assertTrue(host.call("completeFlexibleUpdate", data()) instanceof JSObject);
    }

    @Test public void shakeMenuSwitchesChannelAndResets() throws Exception {
        bundle("beta", "2.0.0");
        new File(folder.getRoot(), "production").mkdirs();
        // The accelerometer is added to the shadow sensor manager before the Host is built, since
        // ShakeMenu registers for the default accelerometer when it is constructed.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Host host = host("shakeMenu", true, "defaultChannel", "production");
        // Each run sends one sample of (30, 0, 0). Its magnitude of 30 is above 2.5 g, about 24.5,
        // so each run counts as a shake.
        Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {30, 0, 0}).setTimestamp(1).build());
        shake.run();
        Host.settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // A second shake while the menu is open leaves the same dialog on top.
        shake.run();
        Host.settle();
        assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog());
        ListView rows = (ListView) shadowOf(menu).getView();
        // Row 1 is Switch channel. The channel list opens only after the server answers, hence the
        // await.
        rows.performItemClick(null, 1, 1);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping row 0 selects it, and the Switch button then starts the switch for the selected
        // channel.
        channels.getListView().performItemClick(null, 0, 0);
        channels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch runs through setChannel, getLatest and download, so the test waits for the
        // toast.
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Channel beta: now running version 2.0.0", ShadowToast.getTextOfLatestToast());
        // The served path now points to a downloaded bundle under versions/.
        assertTrue(host.bridge.getServerBasePath().contains("versions/"));
        shake.run();
        Host.settle();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 2, 2);
        // Row 2 opens the Reset confirmation, and its OK button resets and reloads, bringing the
        // path back to public.
        Host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("public", host.bridge.getServerBasePath());
    }
}
