/*
 * Draws four PIN progress dots side by side as outlined circles whose fill alpha and radius change
 * as digits are entered. fillDots and clearDots set each dot's state at once, animateDot plays a
 * grow-then-shrink pulse on one dot, and onDraw paints every dot from its radius and alpha.
 * applyCompactSize and applyDefaultSize switch between two sets of dimension resources, and
 * onMeasure sizes the view from them. The content description reads entry and confirmation
 * progress from the shared PinEntryScreen.
 */
package com.gardafen.members.sdk.views;

import app.base.PinEntryScreen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.res.ColorRes2;

import com.gardafen.members.sdk.SdkCore;

final public class PinDotsView extends View {
    private Context context;
    private PinEntryScreen pinState;
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();

    /**
     * Object used to keep track of dot sizes and visibility
     */
    private class PinDot {
        /**
         * Holds the running pulse, if any; alpha 0 draws only the outline and 1 a solid dot, and
         * since float fields default to 0, new dots start empty.
         */
        ValueAnimator animator;
        float radius;
        float alpha;

        public PinDot(float rad) {
            radius = rad;
        }
    }

    /**
     * List of pin dots
     */
    private ArrayList<PinDot> dots = new ArrayList<>();

    /**
     * Device dependent display values for pin dots, loaded when methods applyCompactSize and applyDefaultSize are called
     */
    private int dotDiameter, dotStep, dotGap;
    /**
     * Outline width in pixels; onDraw insets the outline by half of it so the stroke's outer edge
     * sits on the dot's radius.
     */
    private float strokeWidth;

    public PinDotsView(Context context, int dotColor, PinEntryScreen pinState) {
        super(context);
        this.context = context;
        this.pinState = pinState;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(params);

        // set dimensions
        dotDiameter = context.getResources().getDimensionPixelSize(ColorRes2.compactDotSize);
        // Each dot's slot is 1.8 diameters, so a 10 px diameter gives an 18 px slot; the slot is
        // also the peak diameter of the pulse.
        dotStep = Math.round(dotDiameter * 1.8f);
        dotGap = context.getResources().getDimensionPixelSize(ColorRes2.compactDotGap);
        float initialRadius = dotDiameter / 2f;

        // setup paint objects
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(dotColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = context.getResources().getDimension(ColorRes2.dotStrokeWidth);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(dotColor);

        // Always four dots, matching the fixed loops in applyCompactSize and applyDefaultSize and
        // the "of 4" in getContentDescription.
        for (int i = 0; i < 4; i++) {
            dots.add(new PinDot(initialRadius));
        }

        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Checks dot sizes and updates measured dimensions
     */
    private void updateSize() {
        // Width is four slots, three gaps and a stroke on each side: with step 18, gap 8 and
        // stroke 2 that is 72 + 24 + 4 = 100 px, and height is 18 + 4 = 22 px.
        int w = dotStep * dots.size() + (dots.size() - 1) * dotGap;
        w += Math.round(strokeWidth * 2);
        int h = dotStep + Math.round(strokeWidth * 2);
        setMeasuredDimension(w, h);
    }

    /**
     * Sets all pin dots, animating fill if necessary
     *
     * @param num Number of dots to fill
     */
    public void fillDots(int num) {
        for (int i = 0; i < dots.size(); i++) {
            PinDot dot = dots.get(i);

            // Cancel pin dot animation if there is one running
            if (dot.animator != null && dot.animator.isRunning()) {
                // Cancelling runs the pulse's cancel handler, which resets the radius, so a dot
                // caught mid-grow returns to its base size.
                dot.animator.cancel();
            }

            // A num of 0 or less empties every dot and 4 or more fills them all; filled dots keep
            // their current radius.
            if (i < num) {
                //Fill dots up to count provided
                dot.alpha = 1f;
            } else {
                // Empty other pin dots
                dot.radius = dotDiameter / 2f;
                dot.alpha = 0f;
            }
        }
        invalidate();
    }

    /**
     * Clears all dots
     */
    public void clearDots() {
        for (PinDot dot : dots) {
            // Only alpha changes; radii, including one mid-pulse, are left as they are.
            dot.alpha = 0f;
        }
        invalidate();
    }

    /**
     * Animates the pin dot at the given position, cancelling any animation already running on it
     *
     * @param position Index of the dot to animate
     */
    public void animateDot(final int position) {
        // position must be 0 to 3, or ArrayList.get throws.
        final PinDot dot = dots.get(position);

        // Cancel pin dot animation if there is one already running
        if (dot.animator != null && dot.animator.isRunning()) {
            dot.animator.cancel();
        }

        // Grows from the base radius to half the slot in 75 ms while alpha follows the animated
        // fraction, so the dot fades in as it swells.
        dot.animator = ValueAnimator.ofFloat(dotDiameter / 2f, dotStep / 2f);
        dot.animator.setDuration(75);
        dot.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dot.radius = (float) animation.getAnimatedValue();
                dot.alpha = animation.getAnimatedFraction();
                invalidate();
            }
        });
        dot.animator.start();
        dot.animator.addListener(new Animator.AnimatorListener() {
            // Animator.cancel calls onAnimationCancel before onAnimationEnd, so this flag keeps a
            // cancelled grow from starting the shrink.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // The 150 ms shrink returns to the base radius with alpha left at 1; storing it in
                // dot.animator lets later cancels reach this phase too.
                dot.animator = ValueAnimator.ofFloat(dotStep / 2f, dotDiameter / 2f);
                dot.animator.setDuration(150);
                dot.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        dot.radius = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                dot.animator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                // A cancelled grow snaps back to base size at once.
                dot.radius = dotDiameter / 2f;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Update individual pin dot sizes for compact view
     */
    public void applyCompactSize() {
        // set compact dimensions
        dotDiameter = context.getResources().getDimensionPixelSize(ColorRes2.compactDotSize);
        dotStep = Math.round(dotDiameter * 1.8f);
        dotGap = context.getResources().getDimensionPixelSize(ColorRes2.compactDotGap);
        // updateSize sets the measured dimensions directly, and the radii then reset to the new
        // base so no dot keeps a size from the old dimensions.
        updateSize();

        float initialRadius = dotDiameter / 2f;
        for (int i = 0; i < 4; i++) {
            dots.get(i).radius = initialRadius;
        }
    }

    /**
     * Update individual pin dot sizes for default view
     */
    public void applyDefaultSize() {
        // set default dimensions
        dotDiameter = context.getResources().getDimensionPixelSize(ColorRes2.defaultDotSize);
        dotStep = Math.round(dotDiameter * 1.8f);
        dotGap = context.getResources().getDimensionPixelSize(ColorRes2.defaultDotGap);
        // Same steps as the compact variant, using the default dimension resources.
        updateSize();

        float initialRadius = dotDiameter / 2f;
        for (int i = 0; i < 4; i++) {
            dots.get(i).radius = initialRadius;
        }
    }

    /**
     * Custom drawing code for PinDotsView.
     *
     * @param canvas The canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dots.size(); i++) {
            PinDot dot = dots.get(i);

            // With step 18 and gap 8, the centers fall at 9, 35, 61 and 87 px, all on the row's
            // midline at 9 px.
            float cx = i * (dotGap + dotStep) + (dotStep / 2f);
            float cy = dotStep / 2f;

            // draw `wrap` circle
            canvas.drawCircle(cx, cy, dot.radius - strokeWidth / 2f, strokePaint);

            // draw `fill` circle
            fillPaint.setAlpha(Math.round(dot.alpha * 255f));
            // With alpha 0 the fill is invisible and only the outline shows.
            canvas.drawCircle(cx, cy, dot.radius, fillPaint);
        }
    }

    @Override
    @SuppressLint("GetContentDescriptionOverride")
    public CharSequence getContentDescription() {
        // Uses the default description when SdkCore.isReady is set or no screen reader runs;
        // otherwise progress is spoken.
        if (SdkCore.isReady || !SdkCore.isScreenReaderEnabled()) {
            return super.getContentDescription();
        }

        // One to three entered digits report entry progress; with all four in, the confirmation
        // count is reported, so PIN 4 and confirm 2 give "Pin confirmation field, 2 of 4 values
        // entered"; an empty PIN or a full confirmation falls to "Pin field".
        if (pinState.getPinLength() > 0 && pinState.getPinLength() < 4) {
            //current pin
            int currentPinNumbers = pinState.getPinLength();
            return SdkCore.sessionListener.getLocalizedString("Pin field, %s of 4 values entered", currentPinNumbers);
        } else if (pinState.getPinLength() > 3 && pinState.getConfirmLength() < 4) {
            //confirm pin
            int confirmPinNumbers = pinState.getConfirmLength();
            return SdkCore.sessionListener.getLocalizedString("Pin confirmation field, %s of 4 values entered", confirmPinNumbers);
        } else {
            return SdkCore.sessionListener.getLocalizedString("Pin field");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever super measured with the dot-based size, ignoring the parent's measure
        // specs.
        updateSize();
    }
}
