/*
 * Declares what a refreshable view exposes: refresh state queries and setters, a refresh callback,
 * enablement, scroll-up check and margin parameters.
 */
package app.header;

import android.view.ViewGroup;

public interface RefreshTarget {
    boolean isRefreshing();

    void stopRefresh();

    boolean canChildScrollUp();

    ViewGroup.MarginLayoutParams getMarginLayoutParams();

    void setMarginLayoutParams(ViewGroup.MarginLayoutParams params);

    /**
     * A plain Runnable, so the callback receives no arguments.
     */
    void setOnRefreshListener(Runnable onRefreshListener);

    void setRefreshEnabled(boolean enabled);

    void setRefreshing(boolean refreshing);
}
