/*
 * Stores the time of the last send for each heartbeat key in private shared preferences: one
 * global key, plus one "sdk."-prefixed key for each tag. A check compares UTC day numbers. When no
 * time is stored, or the stored day differs, it records the new time and returns true. So each key
 * returns true at most once a day. The singleton and its synchronized methods make each
 * check-and-record step atomic within the process.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Remembers when each heartbeat was last sent, so that each one is due at most once a day (UTC).
 */
class HeartBeatInfoStorage {
    private static final String PREFERENCES_NAME = "heartbeat.storage";
    private static final String GLOBAL_KEY = "global";
    private static final String SDK_KEY_PREFIX = "sdk.";
    private static HeartBeatInfoStorage instance;

    private final SharedPreferences preferences;

    private HeartBeatInfoStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized HeartBeatInfoStorage getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds an activity.
            instance = new HeartBeatInfoStorage(context.getApplicationContext());
        }
        return instance;
    }

    synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
        return markIfDue(SDK_KEY_PREFIX + heartBeatTag, millis);
    }

    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return markIfDue(GLOBAL_KEY, millis);
    }

    private boolean markIfDue(String key, long millis) {
        // Day number = millis / 86,400,000, rounded down: 86,400,000 and 172,799,999 both give day
        // 1.
        long day = TimeUnit.MILLISECONDS.toDays(millis);
        if (preferences.contains(key) && TimeUnit.MILLISECONDS.toDays(preferences.getLong(key, 0L)) == day) {
            return false;
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // check already sees this time.
        preferences.edit().putLong(key, millis).apply();
        return true;
    }
}
