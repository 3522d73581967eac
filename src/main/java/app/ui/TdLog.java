/*
 * Static helpers that write one line to the Android log at one of five levels (verbose to error).
 * Each line is tagged with the simple name of the source object's class, or of the source itself
 * when a Class is passed.
 */
package app.ui;

import android.util.Log;

/** The app's logger: each line is tagged with the simple name of the class that logs it. */
public final class TdLog {

    private TdLog() {
    }

    /**
     * A Class passed as source names itself, e.g. TdLog.class gives "TdLog". An anonymous class
     * has an empty simple name, so it falls back to the full binary name. A null source throws
     * from getClass.
     */
    private static String tag(Object source) {
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        String name = type.getSimpleName();
        return name.isEmpty() ? type.getName() : name;
    }

    public static void logVerbose(Object source, String message) {
        // String.valueOf turns a null message into the text "null", so the log call always gets a
        // string.
        Log.v(tag(source), String.valueOf(message));
    }

    public static void logDebug(Object source, String message) {
        Log.d(tag(source), String.valueOf(message));
    }

    public static void logInfo(Object source, String message) {
        Log.i(tag(source), String.valueOf(message));
    }

    public static void logWarning(Object source, String message) {
        Log.w(tag(source), String.valueOf(message));
    }

    public static void logError(Object source, String message) {
        Log.e(tag(source), String.valueOf(message));
    }
}
