/* The example host, run on demand: runs the calls of -Dcalls against a bundle folder -Dbundles (README). */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Each line of the file named by -Dcalls is one JSON object with a "method" and an optional
     * "data" that may be an object or a string of JSON; a missing "data" gives an empty call.
     */
    @Test public void run() throws Exception {
        UpdateServer server = new UpdateServer(new File(System.getProperty("bundles")));
        Host host = new Host(new JSONObject().put("updateUrl", server.url("/updates")).put("channelUrl", server.url("/channel_self")), null);
        JSONObject seen = new JSONObject();
        // Counts the events already printed, so that each call prints only the events added while
        // it ran.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            JSONObject call = new JSONObject(line);
            JSObject data = new JSObject(call.optString("data", "{}"));
            // A value starting with "$" names a value remembered from an earlier result: after a
            // result holding "id" 3, {"id":"$id"} is sent as {"id":3}.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next(), value = data.optString(key);
                if (value.startsWith("$")) {
                    data.put(key, seen.opt(value.substring(1)));
                }
            }
            System.out.println("call " + call.getString("method") + " " + data);
            Object result = host.call(call.getString("method"), data);
            while (printed < host.events.size()) {
                System.out.println("  event " + host.events.get(printed++));
            }
            // Host.call gives a JSObject when the call resolved and the rejection's message string
            // when it rejected.
            System.out.println(result instanceof JSObject ? "  resolved " + result : "  rejected " + result);
            if (result instanceof JSObject) {
                // Keys of the result and of its nested "bundle" are both remembered, and a later
                // result overwrites an earlier one, so "$" always names the latest value.
                remember(seen, (JSObject) result);
                remember(seen, ((JSObject) result).optJSONObject("bundle"));
            }
            System.out.println("  server path " + host.bridge.getServerBasePath());
        }
        server.stop();
    }

    /**
     * Copies every key of the result into seen; a null result, such as a missing "bundle", is
     * skipped.
     */
    private static void remember(JSONObject seen, JSONObject result) throws Exception {
        if (result != null) {
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String key = keys.next();
                seen.put(key, result.get(key));
            }
        }
    }
}
