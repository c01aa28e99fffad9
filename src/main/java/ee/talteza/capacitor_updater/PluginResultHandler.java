/*
 * Callback holder whose owner and argument are cast according to the entry point that fires.
 * Through onChanged, they are a CapgoUpdater and a String, and the list is passed on. Through callback,
 * they are a CapacitorUpdaterPlugin and a PluginCall.
 */
package ee.talteza.capacitor_updater;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.Map;

public final class PluginResultHandler implements Callback, Observer<List<WorkInfo>> {
    public final Object owner;
    public final Object argument;
    public final boolean flag;

    public PluginResultHandler(Object owner, Object argument, boolean flag) {
        this.owner = owner;
        this.argument = argument;
        this.flag = flag;
    }

    /**
     * Using the wrong entry point for the stored types throws ClassCastException.
     */
    @Override public void onChanged(List<WorkInfo> workInfos) {
        CapgoUpdater.handleWorkInfoUpdate((CapgoUpdater) owner, (String) argument, flag, workInfos);
    }

    @Override public void callback(Map map) {
        CapacitorUpdaterPlugin.handleDownloadCallResult((CapacitorUpdaterPlugin) owner, (PluginCall) argument, flag, map);
    }
}
