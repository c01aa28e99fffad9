/* Receives the outcome of an updater call as a map. */
package ee.talteza.capacitor_updater;

import java.util.Map;

public interface Callback {
    void callback(Map<String, Object> map);
}
