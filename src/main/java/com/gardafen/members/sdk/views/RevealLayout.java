/*
 * Animates a vertical LinearLayout open the first time it is measured with a non-zero height. That
 * first onMeasure stores the natural height and calls startReveal, which runs a 200 ms
 * decelerating animation from 0 to 1. Each update scales and fades the children and requests
 * layout, and onMeasure then reports the stored height times the current fraction.
 * SdkCore.trackingEnabled is switched off for the reveal and back on when the animation ends,
 * where the listener also receives onRevealEnd.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;

public final class RevealLayout extends LinearLayout {
    /**
     * Captured once, by the measure pass that starts the reveal; later measures never update it
     * because revealing stays true.
     */
    int fullHeight;
    float revealFraction;
    boolean revealing;

    private RevealListener actionsListener;

    public interface RevealListener {
        public void onRevealStart();
        public void onRevealEnd();
    }

    public RevealLayout(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
    }

    private void applyRevealScale() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Scale and alpha share the fraction, so at 0.5 each child is half height and half
            // opaque.
            child.setScaleY(revealFraction);
            child.setAlpha(revealFraction);
        }
    }

    private void startReveal() {
        // Set before requestLayout so the coming measure pass already uses the scaled height,
        // which is 0 while the fraction is still 0.
        revealing = true;
        SdkCore.trackingEnabled = false;
        requestLayout();

        if (actionsListener != null)
        {
            actionsListener.onRevealStart();
        }

        ValueAnimator revealAnimator = ValueAnimator.ofFloat(0, 1f);
        revealAnimator.setDuration(200);
        revealAnimator.setInterpolator(new DecelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealFraction = (Float)animation.getAnimatedValue();
                applyRevealScale();
                requestLayout();
            }
        });
        revealAnimator.start();

        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (int i = 0; i < getChildCount(); i++) {
                    // Hardware layers are used only while the animation runs and are removed in
                    // onAnimationEnd.
                    getChildAt(i).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setLayerType(View.LAYER_TYPE_NONE, null);
                }

                if (actionsListener != null)
                {
                    actionsListener.onRevealEnd();
                }

                SdkCore.trackingEnabled = true;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        revealAnimator.addListener(animatorListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (revealing) {
            // A 400 px layout at fraction 0.5 measures 200 px tall; the final fraction of 1 gives
            // back the full height.
            setMeasuredDimension(getMeasuredWidth(), Math.round(fullHeight * revealFraction));
        } else {
            fullHeight = getMeasuredHeight();
            // Passes that measure zero height are ignored, so the reveal waits for real content.
            if (fullHeight != 0) startReveal();
        }
    }

    public void setOnLayoutActionsListener(RevealListener listener)
    {
        this.actionsListener = listener;
    }
}
