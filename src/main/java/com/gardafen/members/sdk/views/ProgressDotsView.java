/*
 * A looping pulse animation that draws three nested pairs of stroked arcs on the left and right of
 * the center, fading them in one after another. It then fades all of them out and starts again.
 * Radii and stroke width scale with SdkCore.defaultFontSize. Each step is driven by ValueAnimators
 * that set paint alpha and invalidate the view, while a parallel ramp and the fade also push an
 * alpha to the MicButtonView's shade. A new cycle starts from the fade's end only while the view
 * still has a parent.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.SdkCore;

public class ProgressDotsView extends View {
    private Paint innerPaint = new Paint();
    private Paint middlePaint = new Paint();
    private Paint outerPaint = new Paint();

    /**
     * Extra reach of each arc set beyond the centered square; a default font size of 2 gives 6, 12
     * and 18 pixels.
     */
    private int innerRadius;
    private int middleRadius;
    private int outerRadius;
    private RectF arcBounds;
    private MicButtonView shade;
    /**
     * Kept so stopAnimation can cancel the shade ramp.
     */
    private ValueAnimator sweepAnimator;

    public ProgressDotsView(Context context, MicButtonView shade) {
        super(context);
        this.shade = shade;
        this.setPaint(this.innerPaint);
        this.setPaint(this.middlePaint);
        this.setPaint(this.outerPaint);

        this.innerRadius = Math.round(SdkCore.defaultFontSize * 3);
        this.middleRadius = Math.round(SdkCore.defaultFontSize * 6);
        this.outerRadius = Math.round(SdkCore.defaultFontSize * 9);
        this.arcBounds = new RectF();
        this.startAnimations();
    }

    /**
     * Rebuilds the bounds from the current size on every call, then widens them by radius
     * horizontally and by vVsHFactor times radius vertically. It draws two mirrored arcs, with
     * angles measured clockwise from three o'clock. With angle 45 the sweep is 90 degrees: one arc
     * runs 315 to 45 on the right, the other 135 to 225 on the left.
     */
    private void drawArcSet(Canvas canvas, int angle, int radius, float vVsHFactor, Paint paint) {
        this.updateBounds();
        this.arcBounds.set(this.arcBounds.left - radius,
                this.arcBounds.top - vVsHFactor * radius,
                this.arcBounds.right + radius,
                this.arcBounds.bottom + vVsHFactor * radius);
        float sweepAngle = 180 - angle * 2;

        canvas.drawArc(this.arcBounds, 270 + angle, sweepAngle, false, paint);
        canvas.drawArc(this.arcBounds, 90 + angle, sweepAngle, false, paint);
    }

    /**
     * Fade step that maps the value falling from 1 to 0 onto alpha 255 to 0 for all three paints
     * and the shade; 0.5 rounds to 128.
     */
    private void applyAlpha(ValueAnimator animation) {
        int alpha = Math.round((float) animation.getAnimatedValue() * 255);
        this.innerPaint.setAlpha(alpha);
        this.middlePaint.setAlpha(alpha);
        this.outerPaint.setAlpha(alpha);
        this.invalidate();
        this.shade.setShadeAlpha(alpha);
    }

    private void startFadeAnimation() {
        ValueAnimator a = ValueAnimator.ofFloat(1, 0);
        a.setDuration(400);
        a.setStartDelay(250);

        a.addUpdateListener(animation -> applyAlpha(animation));
        a.start();

        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A detached view stops the loop here; otherwise a new set of pulses and a new
                // shade ramp start.
                if (getParent() == null)
                    return;

                startAnimations(); // loop it around again.
            }
        });
    }

    private void onShadeUpdate(ValueAnimator animation) {
        this.shade.setShadeAlpha(Math.round((float) animation.getAnimatedValue() * 255));
    }

    private void onPaintAlphaUpdate(Paint paint, ValueAnimator animation) {
        paint.setAlpha(Math.round((float) animation.getAnimatedValue() * 255));
        this.invalidate();
    }

    /**
     * Centers a square as tall as the view; width 300 and height 100 give left 100 and right 200.
     */
    private void updateBounds() {
        float vGap = (this.getWidth() - this.getHeight()) / 2F;

        this.arcBounds.set(vGap, 0, vGap + this.getHeight(), this.getHeight());
    }

    /**
     * Pulses start at 0, 400 and 800 ms and each lasts 650 ms, so the outer one ends at 1450 ms
     * and starts the fade, which waits 250 ms and runs 400 ms. Meanwhile the shade ramps from 0 to
     * 255 over 1400 ms on an accelerating curve.
     */
    private void startAnimations() {
        startPulse(0, innerPaint, null);
        startPulse(400, middlePaint, null);
        startPulse(800, outerPaint, () -> startFadeAnimation());

        this.sweepAnimator = ValueAnimator.ofFloat(0, 1);
        this.sweepAnimator.setDuration(1400);
        this.sweepAnimator.setInterpolator(new AccelerateInterpolator());

        this.sweepAnimator.addUpdateListener(animation -> onShadeUpdate(animation));
        this.sweepAnimator.start();
    }

    /**
     * Fades one paint from transparent to opaque; in startAnimations only the outer pulse passes
     * an onEnd callback.
     */
    private void startPulse(int delay, Paint paint, Runnable onEnd) {
        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(650);
        a.setStartDelay(delay);
        a.addUpdateListener(animation -> onPaintAlphaUpdate(paint, animation));
        a.start();

        if (onEnd != null)
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
    }

    private void setPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(0xFF5B2F91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Every paint starts fully transparent, so nothing shows until its pulse begins.
        paint.setStrokeWidth(SdkCore.defaultFontSize * 1.4f);
        paint.setAlpha(0);
    }

    /**
     * Cancels only the shade ramp, and only while it is running.
     */
    public void stopAnimation() {
        if (this.sweepAnimator != null && this.sweepAnimator.isRunning()) {
            this.sweepAnimator.cancel();
            this.sweepAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moving outward, the radius grows while the vertical factor and the sweep shrink, giving
        // sweeps of 90, 60 and 40 degrees.
        this.drawArcSet(canvas, 45, this.innerRadius, 0.825f, this.innerPaint);
        this.drawArcSet(canvas, 60, this.middleRadius, 0.75f, this.middlePaint);
        this.drawArcSet(canvas, 70, this.outerRadius, 0.65f, this.outerPaint);
    }
}
