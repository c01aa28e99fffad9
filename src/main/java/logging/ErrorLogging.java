/* Logs a message followed by an exception's message as an error. */
package logging;

import ee.talteza.capacitor_updater.Logger;

public final class ErrorLogging {
    public static void logWithMessage(Exception e, String message, Logger logger) {
        logger.error(message + e.getMessage());
    }
}
