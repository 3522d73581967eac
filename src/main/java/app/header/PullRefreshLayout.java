/*
 * Turns a downward pull on top-scrolled content into a refresh request. onInterceptTouchEvent
 * watches gestures only while refresh is enabled, idle and the content cannot scroll up, and
 * claims the gesture once the finger moves down past the touch slop. onTouchEvent then takes the
 * rest of the gesture and, on a release far enough below the down point, shows the spinner and
 * runs the listener. The two handlers share the dragging flag and downY.
 */
package app.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The screen's pull-to-refresh wrapper around its scroll view. Pulling down further than the
 * trigger distance while the content is scrolled to the top starts a refresh: a spinner shows at
 * the top and the listener runs, until setRefreshing(false).
 */
public class PullRefreshLayout extends FrameLayout implements RefreshTarget {
    private final ProgressBar spinner;
    private final int touchSlop;
    private final float triggerDistance;
    private Runnable onRefreshListener;
    /**
     * False until setRefreshEnabled(true), so a new layout never starts a refresh on its own.
     */
    private boolean refreshEnabled;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The trigger is 80 dp in pixels: at density 2.0 the finger must travel 160 px.
        triggerDistance = 80 * getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addView(spinner, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The spinner is drawn over the inflated content.
        spinner.bringToFront();
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void stopRefresh() {
        setRefreshing(false);
    }

    /**
     * True when the content view (the first child that is not the spinner) can still scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner) {
                // Only the first non-spinner child is asked; with no such child the result is
                // false.
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    @Override
    public MarginLayoutParams getMarginLayoutParams() {
        // Throws ClassCastException when the parent's layout params are not margin params.
        return (MarginLayoutParams) getLayoutParams();
    }

    @Override
    public void setMarginLayoutParams(MarginLayoutParams params) {
        setLayoutParams(params);
    }

    @Override
    public void setOnRefreshListener(Runnable onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Only shows or hides the spinner; the listener runs from onTouchEvent, not here.
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!refreshEnabled || refreshing || canChildScrollUp()) {
            dragging = false;
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts, so an upward move never starts a drag.
                if (event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the gesture from the child, so the events after it reach
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            dragging = false;
            // Measured at release from the down point, so pulling far and then back above the
            // trigger does not refresh.
            if (event.getY() - downY >= triggerDistance) {
                // Set before the listener runs, so a listener that calls setRefreshing(false) at
                // once leaves the spinner hidden.
                setRefreshing(true);
                if (onRefreshListener != null) {
                    onRefreshListener.run();
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }
}
