/* The host app's part in tests and the example: activity, WorkManager, bridge and plugin. */
package ee.talteza.capacitor_updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

final class Host {
    /**
     * Robolectric builds the activity and runs it through its create, start and resume steps.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CapacitorUpdaterPlugin plugin = new CapacitorUpdaterPlugin();
    /**
     * The bridge listener appends here; a copy-on-write list lets readers iterate while events are
     * added.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Bridge bridge;

    Host(JSONObject config, AppUpdateManager appUpdateManager) throws Exception {
        // WorkManager runs over a test database and is made the delegate before registerPlugin,
        // which calls the plugin's load.
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(configuration.getTaskExecutor());
        WorkDatabase db = WorkDatabase.create(activity, executor.getSerialTaskExecutor(), configuration.getClock(), true);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(activity, configuration, executor, db));
        // The config is nested under "CapacitorUpdater", the section Plugin.getConfig looks up by
        // the plugin's annotation name; each event is recorded as its name, a space and its data,
        // which has() matches by prefix.
        bridge = new Bridge(activity, new JSONObject().put("CapacitorUpdater", config), (name, data) -> events.add(name + " " + data));
        // Set before registration so the plugin's load already sees it; the example passes null.
        plugin.appUpdateManager = appUpdateManager;
        bridge.registerPlugin(plugin);
        // Waits until the plugin has set a server path, or gives up after the await limit.
        await(() -> bridge.getServerBasePath() != null);
    }

    /** Calls a plugin method as the web app does: its result, or the rejection's message. */
    Object call(String method, JSObject data) throws Exception {
        AtomicReference<Object> settled = new AtomicReference<>();
        // The callback keeps the result or the error message; a call that never settles leaves
        // null, which is returned after await times out.
        bridge.callPluginMethod(method, data, (result, error) -> settled.set(error == null ? result : error));
        await(() -> settled.get() != null);
        return settled.get();
    }

    boolean has(String eventStart) {
        return events.stream().anyMatch(event -> event.startsWith(eventStart));
    }

    /**
     * Up to 500 rounds of running the main looper's queued tasks and sleeping 20 ms, so about 10
     * seconds, then returns without error even if done is still false; the last idle runs tasks
     * posted after the final check.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The check is false while the counter is 0 through 10 and true on the twelfth check, so this
     * idles the looper for 11 rounds, about 220 ms.
     */
    static void settle() throws InterruptedException {
        int[] tries = {0};
        await(() -> tries[0]++ > 10);
    }
}
