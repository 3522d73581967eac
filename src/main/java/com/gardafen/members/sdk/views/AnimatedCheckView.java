/*
 * Draws a green check mark as a two-segment stroked path and animates it drawing itself in. The
 * constructor sets up the paint, the path and a square layout size, all in density-scaled units.
 * animateCheck makes the view visible and runs a 250 ms animator that rewrites the paint's dash
 * phase on every frame and invalidates the view. onDraw then redraws the same path, showing more
 * of the dash each time.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

public final class AnimatedCheckView
extends View {

    private Paint strokePaint = new Paint();
    private Path checkPath = new Path();
    private float[] dashIntervals;
    private ValueAnimator animator;

    public AnimatedCheckView(Context context) {

        super(context);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        float density = getResources().getDisplayMetrics().density;

        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(density * 2.3f);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(0xFF008400);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);

        this.dashIntervals = new float[2];
        // Dash and gap are both 27dp, just over the path's length (about 9dp plus 18dp). Phase 27
        // therefore shows only gap, and phase 0 shows the whole mark.
        this.dashIntervals[1] = this.dashIntervals[0] = density * 27.0f;

        int size = Math.round(density * 20.0f);

        this.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        this.checkPath.moveTo(density * 1.0f, density * 10.0f);
        this.checkPath.lineTo(density * 7.25f, density * 16.5f);
        this.checkPath.lineTo(density * 19.0f, density * 3.0f);
    }

    public void animateCheck() {
        this.setVisibility(View.VISIBLE);

        // Cancelling a running animator first keeps two animators from writing the phase at the
        // same time.
        if (this.animator != null && this.animator.isRunning()) {
            this.animator.cancel();
        }

        // Shrinks the dash phase to zero so the check mark appears to draw itself
        this.animator = ValueAnimator.ofFloat(this.dashIntervals[0], 0.0f);
        this.animator.setDuration(250);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A new DashPathEffect is built on every frame because its phase is fixed when it
                // is constructed.
                AnimatedCheckView.this.strokePaint.setPathEffect(new DashPathEffect(AnimatedCheckView.this.dashIntervals, (Float)animation.getAnimatedValue()));
                AnimatedCheckView.this.invalidate();
            }
        });
        this.animator.start();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.drawPath(this.checkPath, this.strokePaint);
    }
}
