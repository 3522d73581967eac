/*
 * A ScrollView that can refuse touch scrolling, passes every scroll change to one change listener
 * and to a list of listeners, and reports impressions of branded table rows. After a finger lifts,
 * a Choreographer frame callback polls scrollY once per frame until it moves less than one pixel
 * between frames. It then tells the MainActivity, but only if this view is the scroll view of the
 * navigator's top screen. Impression reporting walks the whole view tree on each scroll change,
 * finds the branded rows now visible and notifies only those not visible at the previous check.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.cells.ListRow;
import app.res.AssetRes;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

public final class ScreenScrollView extends ScrollView {

    private boolean scrollEnabled = true;
    /**
     * Set by settleAtCurrentPosition and cleared by no method here; while it is true, both touch
     * handlers decline every event.
     */
    public boolean scrollSuspended;
    private Completable scrollChangeListener;
    private List<Completable> scrollListeners = new ArrayList<>();
    private TableRowImpressionsListener tableRowImpressionsListener;
    /**
     * Branded rows that were visible at the last impression check.
     */
    private ArrayList<TableRow> impressedRows = new ArrayList<>();
    private ArrayList<TableRow> visibleRows = new ArrayList<>();
    private Rect visibleRect = new Rect();
    /**
     * -1 marks the first frame of a settle check; otherwise this holds the scrollY seen on the
     * previous frame.
     */
    int lastScrollY = -1;
    /**
     * Posts itself again each frame until scrollY stops changing. Example: reads of 400, 430 and
     * 430 settle on the third frame, since the difference there is 0.
     */
    private Choreographer.FrameCallback scrollSettleCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (lastScrollY == -1) { // just starting to scroll...
                lastScrollY = getScrollY();
                Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
                return;
            }
            if (Math.abs(getScrollY() - lastScrollY) < 1) { // it's settled down if there's not much movt in 1 frame
                lastScrollY = -1; // reset for the next scroll
                onScrollSettled();
            } else { // still moving, call back again later
                lastScrollY = getScrollY();
                Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
            }
        }
    };
    private boolean touchHandled;
    /**
     * Lets onScrollSettled compare this view by reference with the top screen's scrollView.
     */
    private ScreenScrollView selfView = this;

    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Searches depth-first in child order; a TableRow's own children are not searched, because the
     * TableRow check comes first.
     */
    private ArrayList<TableRow> collectTableRows(ViewGroup currentView) {
        ArrayList<TableRow> rows = new ArrayList<>();

        for (int i = 0; i < currentView.getChildCount(); i++) {
            if (currentView.getChildAt(i) instanceof TableRow) {
                rows.add((TableRow) currentView.getChildAt(i));
            } else if (currentView.getChildAt(i) instanceof ViewGroup) {
                rows.addAll(collectTableRows((ViewGroup) currentView.getChildAt(i)));
            }
        }

        return rows;
    }

    /**
     * Notifies the activity when this is the current screen's scroll view
     */
    private void onScrollSettled() {
        if (getContext() instanceof MainActivity) {
            MainActivity act = (MainActivity) getContext();
            // Settle events from scroll views of screens below the top one are dropped.
            if (act.navigator.getTopScreen().scrollView == selfView) {
                act.onScrollSettled();
            }
        }
    }

    /**
     * Sign up to listen to the onCompleted event whenever the scroll view changes its position
     *
     * @param p_listener completable
     */
    public void addScrollListener(Completable p_listener) {
        try {
            // The contains check keeps a listener from being added twice, so it runs once per
            // scroll change.
            if (!scrollListeners.contains(p_listener)) {
                scrollListeners.add(p_listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks which branded table rows are in view and calls the onRowImpressed call back method
     */
    public void reportTableRowImpressions() {

        if (tableRowImpressionsListener == null) {
            return;
        }

        // Rebuilds the row list on every call, and onScrollChanged calls this on every scroll
        // step.
        ArrayList<TableRow> rows = collectTableRows(this);

        visibleRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            TableRow tableRow = rows.get(i);
            // getGlobalVisibleRect is false when no part of the row is on screen, so rows that are
            // only partly visible still count.
            if (tableRow.getGlobalVisibleRect(visibleRect)) {

                Object tag = tableRow.getTag(AssetRes.rowDataTag);
                if (tag != null && tag instanceof ListRow) {
                    ListRow row = ((ListRow) tag);

                    if (row.isBranded) {
                        visibleRows.add(tableRow);
                    }
                }
            }
        }

        for (int i = 0; i < visibleRows.size(); i++) {
            TableRow row = visibleRows.get(i);
            // Rows that were already visible at the previous check are skipped, so a row is
            // reported once each time it enters view.
            if (!impressedRows.contains(row)) {
                tableRowImpressionsListener.onRowImpressed(row);
            }
        }

        // Replacing the set drops rows that left view, so they are reported again when they come
        // back.
        impressedRows.clear();
        impressedRows.addAll(visibleRows);
    }

    /**
     * Disables scroll
     */
    public void disableScrolling() {
        scrollEnabled = false;
    }

    /**
     * Enables scroll
     */
    public void enableScrolling() {
        scrollEnabled = true;
    }

    /**
     * Stop listening to scroll changes
     *
     * @param p_listener completable
     */
    public void removeScrollListener(Completable p_listener) {
        try {
            if (scrollListeners.contains(p_listener)) {
                scrollListeners.remove(p_listener);
            }
        } catch (Exception e) {
        }
    }

    public void settleAtCurrentPosition() { // stop any ongoing scroll at the current position
                                            // and suspend touch handling
        if (touchHandled) {
            // Acts only if the last touch event was accepted; after it, scrollSuspended stays set
            // and all touch scrolling is blocked.
            smoothScrollTo(0, getScrollY());
            scrollSuspended = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent p_event) {
        // While scrolling is disabled or suspended, child views keep every event, and touchHandled
        // records the refusal for settleAtCurrentPosition.
        if (!scrollEnabled || scrollSuspended) {
            touchHandled = false;
            return false;
        }
        touchHandled = true;
        return super.onInterceptTouchEvent(p_event);
    }

    @Override
    protected void onScrollChanged(int p_x, int p_y, int p_oldX, int p_oldY) {
        super.onScrollChanged(p_x, p_y, p_oldX, p_oldY);

        // The single listener runs before the list, and both run on every scroll step, whatever
        // caused the scroll.
        if (scrollChangeListener != null) {
            scrollChangeListener.onCompleted();
        }

        for (Completable listener : scrollListeners) {
            listener.onCompleted();
        }

        reportTableRowImpressions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent p_event) {
        if (!scrollEnabled || scrollSuspended) {
            touchHandled = false;
            return false;
        }
        touchHandled = true;

        // Settle polling starts only when the finger lifts; the reset makes the first frame only
        // record the position.
        if (p_event.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = -1;
            Choreographer.getInstance().postFrameCallback(scrollSettleCallback);
        }
        return super.onTouchEvent(p_event);
    }

    /**
     * Listen to scroll changes
     *
     * @param p_listener completables
     */
    public void setOnScrollChangeListener(Completable p_listener) {
        scrollChangeListener = p_listener;
    }

    /**
     * Sets the table row impression listener
     *
     * @param p_listener listener
     */
    public void setTableRowImpressionsListener(TableRowImpressionsListener p_listener) {
        tableRowImpressionsListener = p_listener;
    }

    /**
     * Called when a table row comes into view, only branded rows report
     */
    public interface TableRowImpressionsListener {
        /**
         * Called when row is impressed
         *
         * @param p_row table row
         */
        void onRowImpressed(TableRow p_row);
    }
}
