/*
 * Package-private class whose constructor takes a Context and stores nothing.
 */
package providers;

import android.content.Context;

final class ContextComponent {
    ContextComponent(Context context) {
    }
}
