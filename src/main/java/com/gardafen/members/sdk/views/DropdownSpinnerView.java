/*
 * Spinner for dropdown fields. It ignores focus and clicks while the field is locked, opens itself
 * when it gains focus in touch mode, and tells an optional SpinnerListener when the list opens and
 * closes. performClick sets the clicked flag and fires onOpened; onSelectionClosed, called from
 * outside, clears the flag and fires onClosed. Accessibility scroll actions step the selection,
 * accessibility focus triggers a delayed spoken hint, and TYPE_VIEW_SELECTED events are dropped.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.data.Field2;

public final class DropdownSpinnerView extends Spinner {
    public interface SpinnerListener {
        void onOpened();
        void onClosed();
    }

    private BaseActivity host;
    /**
     * True from an accepted performClick until onSelectionClosed, so callers can tell whether this
     * view opened the list.
     */
    private boolean clicked = false;
    private Field2 model;
    private SpinnerListener listener;

    public DropdownSpinnerView(BaseActivity parent, int mode, Field2 model) {
        super(parent, mode);

        this.host = parent;
        this.model = model;

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focusable in touch mode so that a tap gives focus, and onFocusChanged then opens the
        // list.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void detachFromWindow() {
        // Makes the protected detach hook public so an owner can run the spinner's detach handling
        // explicitly.
        onDetachedFromWindow();
    }

    public boolean isClicked() {
        return clicked;
    }

    public void onSelectionClosed() {
        clicked = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A locked field skips both opening the list and the superclass focus handling.
        if (model.params.contains("TDFieldOptionLocked")) {
            return;
        }

        // Only in touch mode, so keyboard or d-pad focus moves do not open the list.
        if (focused && isInTouchMode()) {
            performClick();
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        // The superclass runs first, and its result is returned whatever the extra handling below
        // does.
        final boolean result = super.performAccessibilityAction(action, args);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Forward stops at the last item: with 5 items at position 4, the check 4 + 1 < 5
            // fails and nothing changes.
            if (getSelectedItemPosition() + 1 < getCount()) {
                setSelection(getSelectedItemPosition() + 1);
            }
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            setSelection(getSelectedItemPosition() - 1);
        } else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            // The hint is posted 100 ms later through the host's handler, and it names the title
            // when the title is non-empty.
            host.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (model.title != null && !model.title.isEmpty()) {
                        announceForAccessibility("Double tap to change " + model.title + " dropdown selection.");
                    } else {
                        announceForAccessibility("Double tap to change dropdown selection.");
                    }
                }
            }, 100);
        }
        return result;
    }

    @Override
    public boolean performClick() {
        // A locked field refuses the click and returns false, leaving clicked and the listener
        // untouched.
        if (model.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        clicked = true;
        if (listener != null) {
            listener.onOpened();
        }

        // The host is prepared before the superclass shows the list.
        host.prepareForAction();

        return super.performClick();
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            // The selected event is suppressed.
            return;
        }
        super.sendAccessibilityEvent(eventType);
    }

    public void setSpinnerEventsListener(SpinnerListener listener) {
        this.listener = listener;
    }
}
