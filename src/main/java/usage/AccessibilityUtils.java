/*
 * Reports whether touch exploration is enabled by querying the system accessibility service on
 * every call, so nothing is cached.
 */
package usage;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {
    public static boolean isTouchExplorationEnabled(Context context) {
        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager.isTouchExplorationEnabled();
    }
}
