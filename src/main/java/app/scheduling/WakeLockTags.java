package app.scheduling;

import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;

/**
 * Helper class to create wakelock tags.
 */
@Deprecated
public class WakeLockTags {
  /**
   * Create a wakelock tag from the process id, the identity hash of the lock and the given suffix.
   */
  @RecentlyNonNull
  public static String createWakeLockTag(@RecentlyNonNull PowerManager.WakeLock wakeLock,
          @RecentlyNonNull String wakeLockTag) {
    // The process id fills the upper 32 bits and the lock's identity hash the lower bits. For
    // example, pid 1 with hash 5 gives "4294967301", then the suffix. A null or empty suffix
    // appends nothing.
    return String.valueOf((long)Process.myPid() << 32 | System.identityHashCode(wakeLock)) + (
            true == TextUtils.isEmpty(wakeLockTag) ? "" : wakeLockTag);
  }
}
