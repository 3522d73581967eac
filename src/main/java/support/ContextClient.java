/*
 * Public class whose constructor takes a Context and keeps nothing.
 */
package support;

import android.content.Context;

public final class ContextClient {
    public ContextClient(Context context) {
    }
}
