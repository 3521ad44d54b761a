/*
 * Bridges java.util.logging into Logcat. reset installs one handler on the root logger, and
 * publish turns each loggable record into one Log line, plus a stack-trace line when the record
 * carries a throwable.
 */
package cl.melnevex.acelera.helpers;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging records (as written by the socket.io client) to android.util.Log, tagged
 * with the logger name.
 */
public class AndroidLoggingHandler extends Handler {

    /**
     * Makes rootHandler the only handler of the root logger.
     */
    public static void reset(Handler rootHandler) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // Removing the existing handlers first keeps records from also reaching them, so each
        // record appears once.
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's own level and filter.
        if (!isLoggable(record)) {
            return;
        }
        int priority = androidLevel(record.getLevel());
        // The raw message is printed, and record parameters are not filled in.
        Log.println(priority, record.getLoggerName(), record.getMessage());
        if (record.getThrown() != null) {
            Log.println(priority, record.getLoggerName(), Log.getStackTraceString(record.getThrown()));
        }
    }

    /**
     * Nothing is buffered or opened here, so flush and close have nothing to do.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Maps by threshold: SEVERE (1000) gives ERROR, CONFIG (700) is at or above FINE (500) and
     * gives DEBUG, and FINER (400) falls through to VERBOSE.
     */
    private static int androidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }
}
