/*
 * Object that ProviderFactory builds from a Context in its state-2 branch.
 */
package providers;

import android.content.Context;

final class ContextHolder {
    ContextHolder(Context context) {
    }
}
