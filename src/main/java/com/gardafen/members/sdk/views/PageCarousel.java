/*
 * Horizontal pager that shows one page at a time and lets the user drag or fling between pages,
 * optionally wrapping around and advancing on its own every five seconds. At most three pages are
 * children at once (currentView, nextView and previousView), each placed by translationX as its
 * stored offset plus the shared dragOffset. Touch events go through handleDown, handleMove and
 * finishDrag; finishDrag starts a 100 ms settle animation, and when that ends, moveNext or
 * movePrevious shifts the three-view window and the index. onLayout rebuilds everything when the
 * width changes: it loads pages from the ViewListProvider, measures them for the tallest height
 * and schedules auto-slide.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.SwipeSample;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PageCarousel extends FrameLayout implements SwipeSample.SampleListener {

    /**
     * Horizontal shift in pixels added to each visible page's offset; negative while dragging
     * toward the next page, positive toward the previous one.
     */
    private float dragOffset;
    private int currentIndex;
    private int pageWidth;
    protected int pageHeight;

    /**
     * Resting translationX of each window slot, captured when the window shifts; applyOffsets adds
     * dragOffset to them.
     */
    private float currentOffset;
    private float nextOffset;
    private float previousOffset;
    private float density;

    /**
     * Non-null while a settle animation runs; onTouchEvent ignores touches until it is cleared.
     */
    private ValueAnimator settleAnimator;

    protected List<View> pages = new ArrayList<>();

    private Handler h;
    private Runnable autoSlideRunnable;
    private View currentView;
    private View nextView;
    private View previousView;

    private PageDotsView pageIndicator;
    private CarouselFieldView.OnPositionChangedListener positionListener;
    private CarouselFieldView.OnPageSwitchedListener pageSwitchedListener;
    private CarouselFieldView.OnScrollListener scrollListener;

    private boolean autoSlide;
    private boolean circular;

    private float touchDownX;
    private float halfWidth;

    private boolean isDragging;
    private ValueAnimator autoSlideAnimator;
    /**
     * Recent touch samples that SwipeSample uses to compute fling velocity; onSample prunes the
     * stale ones.
     */
    private LinkedList<SwipeSample> touchTrackers = new LinkedList<>();
    /**
     * Last velocity from SwipeSample; finishDrag treats above 80 as a fling to the previous page
     * and below -80 as a fling to the next.
     */
    private float flingVelocity;
    /**
     * When true, dragging past the first or last page of a non-circular carousel stretches along
     * the ease curve instead of staying at zero.
     */
    boolean elastic = true;
    private ViewListProvider viewProvider;

    public PageCarousel(Activity context, boolean circular, boolean autoSlide, ViewListProvider viewProvider) {
        super(context);

        this.viewProvider = viewProvider;

        density = getResources().getDisplayMetrics().density;

        h = new Handler();

        this.circular = circular;
        this.autoSlide = autoSlide;

        // Auto-slide only moves forward through moveNext, so it forces circular mode to wrap from
        // the last page back to the first.
        if (autoSlide) {
            this.circular = true;
        }
    }

    private void applyLayoutParams() {
        // pageHeight is the tallest measured page, so the carousel takes the height of its tallest
        // page.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
    }

    private void notifyPageSwitched(int idx) {
        if (pageSwitchedListener != null) {
            pageSwitchedListener.onPageSwitched(idx);
        }
    }

    /**
     * Builds the first window: page 0 in place, page 1 one width to the right, and, when circular
     * with more than two pages, the last page one width to the left. With exactly two circular
     * pages, no previous view is added; page 1 serves both sides and applyOffsets moves it left
     * while dragOffset is positive.
     */
    private void arrangeViews() {
        if (pages.size() == 0) {
            return;
        }

        addView(pages.get(0));
        currentView = pages.get(0);

        if (pages.size() > 1) {
            addView(pages.get(1));
            pages.get(1).setTranslationX(pageWidth);
            nextView = pages.get(1);
            nextOffset = pageWidth;
        }

        if (circular && pages.size() > 2) {
            View v = pages.get(pages.size() - 1);
            addView(v);
            v.setTranslationX(-pageWidth);
            previousView = v;
            previousOffset = -pageWidth;
        }
    }

    /**
     * Shifts the window one page back after animateToPrevious ends: the old current becomes next,
     * the old previous becomes current, and a new previous is added at -pageWidth. The old next
     * view is removed first so at most three children remain. Example with five circular pages at
     * index 0: the index becomes 4, page 4 is current and page 3 becomes previous.
     */
    private void movePrevious() {
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            if (circular) {
                currentIndex = pages.size() - 1;
            }
        }

        if (nextView != null) {
            removeView(nextView);
        }

        nextView = currentView;
        nextOffset = nextView.getTranslationX();

        currentView = previousView;

        if (circular) {
            // With two circular pages there is no previousView, so the page at the new index is
            // added as current.
            if (pages.size() == 2) {
                currentView = pages.get(currentIndex);
                addView(currentView);
            }
        }

        currentOffset = currentView.getTranslationX();


        // Two circular pages keep only current and next, so no previous view is placed.
        if (circular && pages.size() == 2) {
            settleAnimator = null;
            return;
        }

        if (currentIndex > 0) {
            addView(pages.get(currentIndex - 1));

            previousView = pages.get(currentIndex - 1);
            previousView.setTranslationX(-pageWidth);
            previousOffset = -pageWidth;
        } else {
            if (circular) {
                addView(pages.get(pages.size()-1));

                previousView = pages.get(pages.size()-1);
                previousView.setTranslationX(-pageWidth);
                previousOffset = -pageWidth;
            } else {
                previousView = null;
            }
        }

        settleAnimator = null;

        if (positionListener != null) {
            positionListener.onPositionCleared();
        }
    }

    /**
     * Mirror of movePrevious, run when animateToNext ends: the old current becomes previous, the
     * old next becomes current, and the page after the new index is added at +pageWidth (page 0
     * when circular and at the end). Example with three non-circular pages at index 1: the index
     * becomes 2 and nextView becomes null.
     */
    private void moveNext() {
        if ((currentIndex + 1 < pages.size())) {
            currentIndex++;
        } else {
            if (circular) {
                currentIndex = 0;
            }
        }

        if (previousView != null) {
            removeView(previousView);
        }

        previousView = currentView;
        previousOffset = previousView.getTranslationX();

        if (circular) {
            // With two circular pages the old current is removed at once; the step below re-adds
            // that same page as next.
            if (pages.size() == 2) {
                removeView(previousView);

                previousView = null;
            }
        }

        currentView = nextView;
        currentOffset = currentView.getTranslationX();


        if (pages.size() > (currentIndex + 1)) {
            addView(pages.get(currentIndex + 1));
            nextView = pages.get(currentIndex + 1);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        } else if (circular) {
            addView(pages.get(0));
            nextView = pages.get(0);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        } else {
            nextView = null;
        }

        settleAnimator = null;

        if (positionListener != null) {
            positionListener.onPositionCleared();
        }
    }

    /**
     * Fills one progress value per page for the dots: the current page gets its visible fraction
     * and the page being revealed gets the rest, picked by the sign of dragOffset, wrapping to the
     * first or last page in circular mode. Example: pageWidth 400 and current at -100 give 0.75 to
     * current and 0.25 to the next page.
     */
    private void updateIndicator() {
        if (pageIndicator == null) {
            return;
        }

        if (positionListener != null) {
            positionListener.onPositionChanged(currentView.getTranslationX() / pageWidth);
        }

        float[] progress = new float[pages.size()];

        float vis = getVisibleFraction(currentView);

        for (int i = 0; i < pages.size(); i++) {
            progress[i] = 0;
            if (i == currentIndex) {
                progress[i] = vis;
            } else if (i == currentIndex + 1 && dragOffset < 0) {
                progress[i] = 1 - vis;
            } else if (i == currentIndex - 1 && dragOffset > 0) {
                progress[i] = 1 - vis;
            } else if (circular && (dragOffset) < 0 && currentIndex == pages.size() - 1) {
                progress[0] = 1 - vis;
            } else if (circular && (dragOffset) > 0 && currentIndex == 0) {
                progress[pages.size() - 1] = 1 - vis;
            }
        }

        pageIndicator.setProgress(progress);
    }

    /**
     * Auto-slide is rescheduled before the zero-offset return, so a plain tap still restarts the
     * timer. Fling velocity is checked first, so a fast swipe switches page even on a short drag;
     * otherwise the drag must pass half the width, and the second half-width test is the same as
     * dragOffset > halfWidth. Example: pageWidth 400, velocity 0 and dragOffset -250 pass -200 and
     * show the next page, while -150 snaps back.
     */
    private void finishDrag() {
        if (autoSlide) {
            scheduleAutoSlide();
        }

        if (dragOffset == 0) {
            return;
        }

        if ((flingVelocity) > 80 && (circular || currentIndex != 0)) {
            animateToPrevious();
            notifyPageSwitched(currentIndex - 1);
        } else if (flingVelocity < -80 && (circular || currentIndex != pages.size() - 1)) {
            animateToNext();
            notifyPageSwitched(currentIndex + 1);
        } else if (dragOffset < -halfWidth) {
            animateToNext();
            notifyPageSwitched(currentIndex + 1);
        } else if (-dragOffset < -halfWidth) {
            animateToPrevious();
            notifyPageSwitched(currentIndex - 1);
        } else {
            snapBack();
        }
    }

    /**
     * The scroll listener fires at most once; it is cleared here or in handleDown, whichever comes
     * first.
     */
    private void autoAdvance() {
        if (scrollListener != null) {
            scrollListener.onScroll();
            scrollListener = null;
        }

        // Slides dragOffset from 0 to -pageWidth over 500 ms through applyOffsets; on end it
        // shifts the window and queues the next run, unless a touch has started dragging.
        autoSlideAnimator = ValueAnimator.ofFloat(0, -pageWidth);
        autoSlideAnimator.setDuration(500);
        autoSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                dragOffset = (float) valueAnimator.getAnimatedValue();
                applyOffsets();
            }
        });
        autoSlideAnimator.start();

        autoSlideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                autoSlideAnimator = null;

                if (!isDragging) {
                    moveNext();
                    scheduleAutoSlide();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Replaces any pending run so only one auto-advance is queued, then posts it 5000 ms later;
     * does nothing with fewer than two pages.
     */
    private void scheduleAutoSlide() {
        if (pages.size() < 2) {
            return;
        }

        h.removeCallbacks(autoSlideRunnable);
        autoSlideRunnable = new Runnable() {
            @Override
            public void run() {
                autoAdvance();
            }
        };

        h.postDelayed(autoSlideRunnable, 5000);
    }

    /**
     * With fewer than two pages nothing moves. At an end of a non-circular carousel, an outward
     * pull is damped by ease in dp units: a 100 dp pull gives about 22.8 dp, and the sign is
     * restored afterwards for leftward pulls.
     */
    private void handleMove(MotionEvent event) {
        if (pages.size() < 2) {
            dragOffset = 0;
        } else if (!circular && ((currentIndex == 0 && event.getX() - touchDownX >= 0) || (currentIndex == pages.size() - 1 && event.getX() - touchDownX <= 0))) {

            if (elastic) {
                float scale = Math.abs(event.getX() - touchDownX) / density;

                dragOffset = ease(scale) * density;

                if (event.getX() - touchDownX <= 0) {
                    dragOffset *= -1;
                }
            } else {
                dragOffset = 0;
            }
        } else {
            dragOffset = event.getX() - touchDownX;
        }

        applyOffsets();
    }

    /**
     * Each page is measured at the current pageWidth before being stored, which raises pageHeight
     * to the tallest page; the new height is applied through a posted call.
     */
    private void loadPages() {
        List<View> views = viewProvider.getViews();

        for (View view : views) {
            measureView(view);

            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            pages.add(view);
        }

        postApplyLayoutParams();
    }

    /**
     * With two circular pages, the one other page sits on the right while dragging left and moves
     * to the left side (-pageWidth + dragOffset) while dragging right, so it can enter from either
     * edge.
     */
    private void applyOffsets() {
        if (currentView != null) {
            currentView.setTranslationX(currentOffset + dragOffset);
        }

        if (nextView != null) {
            if (circular && pages.size() == 2) {
                if (dragOffset > 0) {
                    nextView.setTranslationX(-pageWidth + dragOffset);
                } else {
                    nextView.setTranslationX(nextOffset + dragOffset);
                }
            } else {
                nextView.setTranslationX(nextOffset + dragOffset);
            }
        }

        if (previousView != null) {
            previousView.setTranslationX(previousOffset + dragOffset);
        }

        updateIndicator();
    }

    /**
     * Gives 1 for a page in place and 0 for a page a full width away; a zero width returns 0
     * rather than dividing by zero.
     */
    private float getVisibleFraction(View view) {
        if (pageWidth == 0) {
            return 0;
        }

        return 1 - Math.abs(view.getTranslationX()) / pageWidth;
    }

    /**
     * Starts a drag from the touch x and resets dragOffset, so later moves measure from this
     * point.
     */
    private void handleDown(MotionEvent event) {
        isDragging = true;
        touchDownX = event.getX();
        dragOffset = 0;

        if (scrollListener != null) {
            scrollListener.onScroll();
            scrollListener = null;
        }
    }

    /**
     * Moves current from dragOffset to +pageWidth in 100 ms, with the previous page one width
     * behind; with two circular pages nextView plays the previous role. movePrevious runs when it
     * ends.
     */
    private void animateToPrevious() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();

                currentView.setTranslationX(val);

                if (previousView != null) {
                    previousView.setTranslationX(val - pageWidth);
                }

                if (circular && pages.size() == 2) {
                    nextView.setTranslationX(val - pageWidth);
                }

                updateIndicator();
            }
        });
        settleAnimator.start();

        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                movePrevious();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Moves current to -pageWidth and next one width to its right in 100 ms, then moveNext shifts
     * the window; the local dragOffset hides the field, which keeps its release value throughout.
     */
    private void animateToNext() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, -pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float dragOffset = (float) valueAnimator.getAnimatedValue();

                currentView.setTranslationX(dragOffset);
                nextView.setTranslationX(dragOffset + pageWidth);

                updateIndicator();
            }
        });
        settleAnimator.start();

        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                moveNext();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Returns the views to their resting slots at 0 and plus or minus pageWidth, then clears
     * settleAnimator so touches are accepted again.
     */
    private void snapBack() {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, 0);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();

                currentView.setTranslationX(val);
                if (previousView != null) {
                    previousView.setTranslationX(val - pageWidth);
                }

                if (nextView != null) {
                    nextView.setTranslationX(val + pageWidth);
                }

                updateIndicator();
            }
        });
        settleAnimator.start();

        settleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                settleAnimator = null;

                if (positionListener != null) {
                    positionListener.onPositionCleared();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Measures at exactly pageWidth with unbounded height so the child reports its natural height;
     * pageHeight only grows here and is reset to 0 in onLayout before reloading.
     */
    protected void measureView(View child) {
        child.measure(
                View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int childHeight = child.getMeasuredHeight();

        if (childHeight > pageHeight) {
            pageHeight = childHeight;
        }
    }

    protected void postApplyLayoutParams() {
        // Runs applyLayoutParams in a later message instead of inside the onLayout call that
        // reached loadPages.
        getHandler().post(() -> applyLayoutParams());
    }

    @Override
    public void onSample() {
        // SampleListener callback; drops stale samples from touchTrackers so velocity uses only
        // recent motion.
        SwipeSample.removeStale(touchTrackers);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (autoSlide) {
            scheduleAutoSlide();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending a running slide lets it settle its window shift before the queued runnable is dropped.
        if (autoSlideAnimator != null) {
            autoSlideAnimator.end();
        }

        // Drops the queued auto-advance so it does not run while detached; onAttachedToWindow
        // schedules a new one.
        h.removeCallbacks(autoSlideRunnable);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Everything is rebuilt only when the width changes: children and pages are cleared, the
        // index returns to 0, and all pending messages on h are dropped, including a queued
        // auto-advance.
        if (getWidth() != pageWidth) {
            pageHeight = 0;

            pageWidth = getWidth();
            halfWidth = pageWidth / 2f;

            removeAllViews();
            pages.clear();
            currentIndex = 0;

            h.removeCallbacksAndMessages(null);

            loadPages();

            arrangeViews();
            applyOffsets();

            if (autoSlide) {
                scheduleAutoSlide();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The pending auto-advance is cancelled on each touch down, even when the touch is
            // then ignored during an animation; finishDrag reschedules it.
            h.removeCallbacks(autoSlideRunnable);
        }

        if (settleAnimator != null || autoSlideAnimator != null) {
            return false;
        }

        Float v = SwipeSample.computeVelocity(event, touchTrackers, this, density);

        if (v != null) {
            flingVelocity = v;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;
                finishDrag();
                break;

            // A cancel is handled like a release at the event's position.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                handleMove(event);
                finishDrag();
                return true;

            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;

        }

        // Parents are asked not to intercept while the page is shifted, so an enclosing scroller
        // does not take over a horizontal drag; at zero offset they may intercept again.
        if (dragOffset != 0) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            requestDisallowInterceptTouchEvent(false);
        }

        return true;
    }

    public void setOnPageSwitchedListener(CarouselFieldView.OnPageSwitchedListener pageSwitchedListener) {
        this.pageSwitchedListener = pageSwitchedListener;
    }

    public void setOnPositionChangedListener(CarouselFieldView.OnPositionChangedListener list) {
        this.positionListener = list;
    }

    public void setOnScrollListener(CarouselFieldView.OnScrollListener list) {
        this.scrollListener = list;
    }

    /**
     * Without an indicator, updateIndicator returns early, so the position listener also gets no
     * onPositionChanged calls.
     */
    public void setPageIndicator(PageDotsView indicator) {
        this.pageIndicator = indicator;
    }

    // Rubber-band curve for overscroll at the ends; approaches 30 as the drag grows.
    private float ease(float s) {
        double c = 30;

        // Example: s = 30 gives (1 - 1/1.95) * 30, about 14.6.
        return (float) ((1.0 - 1.0 / (s * 0.95 / c + 1.0)) * c);
    }
}
