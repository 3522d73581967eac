/*
 * Holds one eagerly created instance, and both of its enqueue methods accept their arguments and
 * return without doing anything, so calling them has no effect.
 */
package app.scheduling;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

/**
 * Singleton whose sync methods do nothing.
 */
@Deprecated
public class SyncScheduler {
  /**
   * Created when the class is initialised, so getInstance never returns null.
   */
  private static SyncScheduler instance = new SyncScheduler();

  @RecentlyNonNull
  public static SyncScheduler getInstance() {
    return instance;
  }

  public void enqueueSync(@RecentlyNonNull Context context,
  	@RecentlyNonNull String packageName,
  	int uid,
  	@RecentlyNonNull String otherPackageName,
  	@RecentlyNonNull String bundleName,
  	@RecentlyNonNull String className,
  	int missingCount,
  	@RecentlyNonNull List<String> missingClasses) {
  }

  public void enqueueSyncDelayed(@RecentlyNonNull Context context,
  	@RecentlyNonNull String packageName,
  	int uid,
  	@RecentlyNonNull String otherPackageName,
  	@RecentlyNonNull String bundleName,
  	@RecentlyNonNull String className,
  	int missingCount,
  	@RecentlyNonNull List<String> missingClasses,
  	long delay) {
  }
}
