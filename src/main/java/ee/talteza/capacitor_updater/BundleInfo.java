/* A bundle's id, version name and status, with its JSON form for storage and events. */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BundleInfo {
    /**
     * BUILTIN represents the app's packaged web assets: applyBundleOnMain serves it from the asset
     * folder "public", and isBuiltin and CapgoUpdater.getBundleInfo compare ids against its id
     * "builtin".
     */
    public static final BundleInfo BUILTIN = new BundleInfo("builtin", "builtin", "success");
    private final String id;
    private final String version;
    private final String status;

    public BundleInfo(String id, String version, String status) {
        this.id = id;
        this.version = version;
        this.status = status;
    }

    static BundleInfo fromJSON(JSONObject json) {
        // optString turns each missing key into an empty string, so a partial stored record still
        // yields a BundleInfo instead of throwing.
        return new BundleInfo(json.optString("id"), json.optString("version"), json.optString("status"));
    }

    public String getId() {
        return id;
    }

    public String getVersionName() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public boolean isBuiltin() {
        return BUILTIN.id.equals(id);
    }

    /**
     * The fields are final, so this returns a changed copy; callers must save or use the result,
     * as runNotifyReadyTask and finishDownload do.
     */
    BundleInfo withStatus(String newStatus) {
        return new BundleInfo(id, version, newStatus);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("version", version);
        map.put("status", status);
        return map;
    }

    public JSObject toJSON() {
        return InternalUtils.mapToJSObject(toMap());
    }

    @Override
    public String toString() {
        // String concatenation in log lines prints only the version name, such as "1.2.0", not the
        // id.
        return version;
    }
}
