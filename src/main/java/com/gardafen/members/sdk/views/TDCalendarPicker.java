/*
 * A calendar picker that moves one month at a time with arrow buttons instead of swiping: touch
 * move and up events are refused. showNextMonth and showPreviousMonth smooth-scroll by one page
 * height and push each forward distance on a stack, so a backward step undoes exactly that amount.
 * pageIndex tracks the month shown, and the animating flag blocks touch while a scroll runs. After
 * each scroll, linkNavigationFocus rewires focus order and screen-reader order between the arrows
 * and the current month's header and grid. setupCalendar or setupCalendarWithZone must run first,
 * because the decorator, the arrows and the debounce use the activity and brand data it stores.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.res.AssetRes;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FontStyles;

import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarGridView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.MonthView;
import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Custom calendar view
 */
public final class TDCalendarPicker extends CalendarPickerView {

    BaseActivity appState;
    boolean animating = false;
    /**
     * Scroll duration in milliseconds; the callback that ends the animation fires 100 ms after it
     * to let the scroll finish.
     */
    int animationDuration = 500;
    Field2 brandData;
    ImageView nextButton;
    /**
     * Index of the month page being shown; showNextMonth advances it only while pageIndex + 2 is
     * below the adapter count.
     */
    int pageIndex;
    ImageView previousButton;
    /**
     * Pixel distances of forward scrolls; showPreviousMonth pops them in reverse order so each
     * back step mirrors a forward one.
     */
    Stack<Integer> scrollHistory;

    public TDCalendarPicker(final Context context, AttributeSet attrSet) {
        super(context, attrSet);

        setDateTypeface(FontStyles.mediumFont().getTypeface());
        setTitleTypeface(FontStyles.mediumFont().getTypeface());

        pageIndex = 0;
        scrollHistory = new Stack<>();
        setVerticalScrollBarEnabled(false);

        CalendarCellDecorator decorator = new CalendarCellDecorator() {

            @Override
            public void decorate(CalendarCellView p_view, Date p_time) {
                // Read on every decorate call, so appState must already be set by setupCalendar
                // when cells are drawn.
                int primaryColor = ColorHelper.getPrimaryColor(appState);
                int selectedColor = ResourcesCompat.getColor(context.getResources(),
                        ColorRes.dateFocus, null);

                TextView dayView = p_view.getDayOfMonthTextView();
                dayView.setTypeface((p_view.isSelectable() ? FontStyles.mediumFont() : FontStyles.lightFont()).getTypeface());
                // Text color: selectable, non-today cells in the current month whose text is white
                // become inactive-colored. An unselected today cell turns black and uses the
                // todayFocus ring color. Other non-today cells in the current month are also
                // inactive-colored, and all the rest are white.
                if (p_view.isCurrentMonth() && p_view.isSelectable() && !p_view.isToday()
                        && dayView.getCurrentTextColor() == Color.WHITE) {
                    dayView.setTextColor(context.getResources().getColor(ColorRes.inactiveDateText));
                } else if (!p_view.isSelected() && p_view.isToday()) {
                    dayView.setTextColor(Color.BLACK);

                    selectedColor = ResourcesCompat.getColor(context.getResources(),
                            ColorRes.todayFocus, null);
                } else if (p_view.isCurrentMonth() && !p_view.isToday()) {
                    dayView.setTextColor(context.getResources().getColor(ColorRes.inactiveDateText));
                } else {
                    dayView.setTextColor(Color.WHITE);
                }

                // Only the selected date within its own month keeps the primary color as its
                // resting fill, with a darker shade when focused; every other cell rests on a
                // white oval.
                if (p_time.equals(getSelectedDate()) && p_view.isCurrentMonth()) {
                    selectedColor = ColorHelper.getDarkerShade(primaryColor);
                } else {
                    primaryColor = Color.WHITE;
                }

                Drawable notFocused = new ShapeDrawable(new OvalShape());
                Drawable focused = new ShapeDrawable(new OvalShape());

                focused.setTint(selectedColor);
                notFocused.setTint(primaryColor);

                StateListDrawable states = new StateListDrawable();
                // StateListDrawable uses the first entry that matches, so the focused oval must
                // come before the empty catch-all state set.
                states.addState(new int[]{android.R.attr.state_focused}, focused);
                states.addState(new int[]{}, notFocused);
                // The 2-pixel inset on each side keeps neighboring ovals apart.
                p_view.setBackground(new InsetDrawable(states, 2));
            }
        };

        List<CalendarCellDecorator> decorators = new ArrayList<CalendarCellDecorator>();
        decorators.add(decorator);

        setDecorators(decorators);

        setOnInvalidDateSelectedListener(new OnInvalidDateSelectedListener() {
            @Override
            public void onInvalidDateSelected(Date p_date) {
                // ignore
            }
        });

        setFocusable(false);
        setScrollContainer(false);
    }

    /**
     * Ends animation
     */
    private void endAnimation() {
        animating = false;
    }

    /**
     * Begins animation
     */
    private void beginAnimation() {
        animating = true;
    }

    /**
     * Returns the page at the given position, building it from the adapter when it is not visible
     *
     * @param p_index index
     * @param p_listView list view
     * @return view
     */
    private View getChildForPosition(int p_index, ListView p_listView) {

        int firstVisiblePosition = p_listView.getFirstVisiblePosition();
        // Example: a first visible position of 3 with 2 children makes positions 3 and 4 live
        // children. Position 5 is built fresh from the adapter with no recycled view, so the
        // returned view is not attached to the list.
        int lastVisiblePosition = firstVisiblePosition + p_listView.getChildCount() - 1;
        if (p_index >= firstVisiblePosition && p_index <= lastVisiblePosition) {
            return p_listView.getChildAt(p_index - firstVisiblePosition);
        } else {
            return p_listView.getAdapter().getView(p_index, null, p_listView);
        }
    }

    /**
     * Handles forward clicks
     *
     * @param p_prev previous
     * @param p_next next
     * @param p_view view
     */
    private void onNextClicked(ImageView p_prev, ImageView p_next, View p_view) {
        showNextMonth();
        // The arrows are disabled right after the scroll starts, so repeated taps inside the
        // debounce window are ignored.
        debounceArrows(p_prev, p_next);
    }

    /**
     * Handles previous clicks
     *
     * @param p_prev previous
     * @param p_next next
     * @param p_view view
     */
    private void onPreviousClicked(ImageView p_prev, ImageView p_next, View p_view) {
        showPreviousMonth();
        debounceArrows(p_prev, p_next);
    }

    /**
     * Disables the arrows for half a second
     *
     * @param p_prev previous
     * @param p_next next
     */
    private void debounceArrows(final ImageView p_prev, final ImageView p_next) {
        p_next.setEnabled(false);
        p_prev.setEnabled(false);

        // Re-enables both arrows after 500 ms on the activity's handler, the same as the default
        // animationDuration.
        appState.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                p_next.setEnabled(true);
                p_prev.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Links the focus order and the accessibility traversal of the navigation buttons and the
     * current month page.
     */
    private void linkNavigationFocus() {
        // There is nothing to link when either arrow is missing or hidden, as with a single-month
        // calendar.
        if (previousButton == null || previousButton.getVisibility() == GONE || nextButton == null
                || nextButton.getVisibility() == GONE) {
            return;
        }

        // Uses pageIndex as a list position and expects the page there to be a MonthView.
        final MonthView monthView = (MonthView) getChildForPosition(pageIndex, TDCalendarPicker.this);
        final View headerView = monthView.findViewById(AssetRes.monthTitle);
        final View gridView = monthView.findViewById(AssetRes.calendarGrid);
        headerView.setFocusable(false);
        // Arrow-key focus moves left and right between the two arrows; down from previous goes to
        // the grid, and down from next goes to calendarBody.
        previousButton.setNextFocusLeftId(View.NO_ID);
        previousButton.setNextFocusRightId(nextButton.getId());
        previousButton.setNextFocusForwardId(nextButton.getId());
        previousButton.setNextFocusDownId(AssetRes.calendarGrid);
        nextButton.setNextFocusLeftId(previousButton.getId());
        nextButton.setNextFocusRightId(View.NO_ID);
        nextButton.setNextFocusDownId(AssetRes.calendarBody);

        // With these three delegates, screen readers visit the previous arrow, the month title,
        // the next arrow and then the grid; each call installs new delegates in place of the old
        // ones.
        ViewCompat.setAccessibilityDelegate(previousButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                info.setTraversalBefore(headerView);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });

        ViewCompat.setAccessibilityDelegate(headerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                info.setTraversalAfter(previousButton);
                info.setTraversalBefore(nextButton);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });

        ViewCompat.setAccessibilityDelegate(nextButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                info.setTraversalAfter(headerView);
                info.setTraversalBefore(gridView);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });
    }

    /**
     * Sets up the calendar
     *
     * @param p_appState appState
     * @param p_brandData brand
     * @param p_minDate min date
     * @param p_maxDate max date
     * @return initializer of the calendar
     */
    public CalendarPickerView.FluentInitializer setupCalendar(BaseActivity p_appState,
            Field2 p_brandData, Date p_minDate, Date p_maxDate) {
        return setupCalendarWithZone(p_appState, p_brandData, p_minDate, p_maxDate, null);
    }

    /**
     * Sets up the calendar
     *
     * @param p_appState appState
     * @param p_brandData brand
     * @param p_minDate min date
     * @param p_maxDate max date
     * @param p_zone timezone to use
     * @return initializer of the calendar
     */
    public CalendarPickerView.FluentInitializer setupCalendarWithZone(BaseActivity p_appState,
            Field2 p_brandData, Date p_minDate, Date p_maxDate, TimeZone p_zone) {
        appState = p_appState;
        brandData = p_brandData;

        // Sets the title bar color with reflection
        try {
            // Reflection writes the base class's titleTextColor field with the brand bar color; if
            // the lookup or the access fails, the title keeps its default color.
            Class cls = Class.forName("com.squareup.timessquare.CalendarPickerView");
            Field field = cls.getDeclaredField("titleTextColor");
            field.setAccessible(true);
            field.setInt(this, ColorHelper.getNamedColor(p_appState, p_brandData.screen.barColor));
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            // it's fine to fail on this
        }

        // Returns the base initializer so callers can chain more options after setup.
        return super.init(p_minDate, p_maxDate);
    }

    /**
     * Animate to the next month
     */
    public void showNextMonth() {
        beginAnimation();
        if (pageIndex + 2 < getAdapter().getCount()) {
            pageIndex += 1;
            View v = getChildForPosition(getFirstVisiblePosition(), TDCalendarPicker.this);
            if (v != null) {
                // keep touches blocked until the scroll animation completes
                appState.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endAnimation();
                        linkNavigationFocus();
                    }
                }, animationDuration + 100);

                // One page step is the outgoing page's height plus the divider; for example, a
                // 900-pixel page with a 2-pixel divider scrolls 902 pixels.
                int scroll = v.getHeight() + getDividerHeight();
                smoothScrollBy(scroll, animationDuration);
                scrollHistory.add(scroll);
            }
        }
    }

    /**
     * Animate to the prev month
     */
    public void showPreviousMonth() {
        beginAnimation();
        // Needs both an earlier page and a recorded forward distance, so back steps can never
        // outnumber forward ones.
        if (pageIndex - 1 >= 0 && scrollHistory.size() > 0) {
            pageIndex -= 1;

            // keep touches blocked until the scroll animation completes
            appState.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    endAnimation();
                    linkNavigationFocus();
                }
            }, animationDuration + 100);

            // The negated distance popped from the stack retraces the matching forward scroll
            // exactly.
            smoothScrollBy(-scrollHistory.pop(), animationDuration);
        }
    }

    /**
     * Resizes the bounds of the view to seven times the tallest day cell
     * @return the new height
     */
    public int measureContentHeight() { // resize bounds
        ViewGroup page;
        CalendarGridView grid;
        int h = 0;

        // Only children taller than the running h are examined, and h is then set to seven times
        // that page's tallest grid cell. Example: a 600-pixel page whose tallest cell is 80 gives
        // h = 560.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getMeasuredHeight() > h) {
                page = ((ViewGroup) getChildAt(i));
                grid = null;
                // If a page has more than one CalendarGridView among its direct children, the last
                // one wins.
                for (int y = 0; y < page.getChildCount(); y++) {
                    if (page.getChildAt(y) instanceof CalendarGridView) {
                        grid = ((CalendarGridView) page.getChildAt(y));
                    }
                }

                if (grid != null) {
                    int height = 0;
                    for (int y = 0; y < grid.getChildCount(); y++) {
                        if (grid.getChildAt(y).getMeasuredHeight() > height) {
                            height = grid.getChildAt(y).getMeasuredHeight();
                        }
                    }
                    h = height * 7;
                }
            }
        }

        // The height is fixed through FrameLayout params; if no grid is found, h stays 0.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, h));
        return h;
    }

    /**
     * Attaches nav buttons
     *
     * @param p_prev previous
     * @param p_next next
     */
    public void setNavigationButtons(final ImageView p_prev, final ImageView p_next) {
        previousButton = p_prev;
        nextButton = p_next;

        previousButton.setBackgroundResource(DrawableIds.navButtonBackground);
        nextButton.setBackgroundResource(DrawableIds.navButtonBackground);

        // With only one page, the arrows are hidden and no click listeners or focus links are set
        // up.
        if (getAdapter().getCount() == 1) { // If there is only one page, don't show navigation
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            return;
        }

        // Removes itself on the first layout, so focus is linked once, when the first page exists;
        // later links are made after each scroll.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View p_v, int p_left, int p_top, int p_right, int p_bottom,
                    int p_oldLeft, int p_oldTop, int p_oldRight, int p_oldBottom) {
                removeOnLayoutChangeListener(this);
                linkNavigationFocus();
            }
        });

        nextButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Next month"));
        nextButton.setOnClickListener(p_view -> onNextClicked(p_prev, p_next, p_view));

        previousButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Previous month"));
        previousButton.setOnClickListener(p_view -> onPreviousClicked(p_prev, p_next, p_view));

        // Reads brandData, so setupCalendar must have run before this call.
        nextButton.setColorFilter(ColorHelper.getNamedColor(appState, brandData.screen.barColor));
        previousButton.setColorFilter(ColorHelper.getNamedColor(appState, brandData.screen.barColor));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { // to disable calendar swipe, but it also disables all hover events
        // Move, up and hover-move events are never intercepted, which stops swipe scrolling; other
        // events, such as down, still pass through unless a page animation is running.
        if (animating || (animating || ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_MOVE
                || ev.getAction() == MotionEvent.ACTION_HOVER_MOVE)) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same filter applies to the list's own touch handling, and every event is refused
        // while animating.
        if (animating || (animating || ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_MOVE
                || ev.getAction() == MotionEvent.ACTION_HOVER_MOVE)) {
            return false;
        }

        return super.onTouchEvent(ev);
    }
}
