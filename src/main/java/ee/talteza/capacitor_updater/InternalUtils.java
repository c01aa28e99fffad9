/* Conversions between the updater's maps and JSON. */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class InternalUtils {
    /**
     * Wraps each value with JSONObject.wrap, so nested maps, collections and arrays enter the
     * JSObject as JSON values rather than as raw Java objects.
     */
    public static JSObject mapToJSObject(Map<String, Object> map) {
        JSObject ret = new JSObject();
        map.forEach((key, value) -> ret.put(key, JSONObject.wrap(value)));
        return ret;
    }

    /**
     * Copies only the top level: nested objects and arrays stay JSONObject and JSONArray values,
     * and opt passes JSON nulls through as JSONObject.NULL.
     */
    static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
