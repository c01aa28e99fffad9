/* Logs to android.util.Log under one tag. */
package ee.talteza.capacitor_updater;

import android.util.Log;

/**
 * Fixes one Log tag per instance; info, warn and error go to Log.i, Log.w and Log.e under that
 * tag.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
