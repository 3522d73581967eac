/*
 * A frame layout holding one center-cropped ImageView that takes the parent's full height. When
 * drawPending is set, the next onDraw also renders the whole view into a BlurTextureView's locked
 * canvas, shifted so only a bottom strip navigationBarHeight pixels tall lands in it. Callers give
 * the target through setTarget, then set drawPending and cause a redraw. The flag is cleared only
 * once a canvas is obtained, so a released target or a failed lock leaves it pending for a later
 * draw.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.res.ColorRes2;

/**
 * Background image of a screen that can also render its bottom part into a target view
 */
public final class ScreenBackgroundImageView extends FrameLayout {

    /**
     * Background image view
     */
    private ImageView backgroundImage;

    /**
     * When true, the next draw also renders into the target
     */
    public boolean drawPending;

    public boolean captureEnabled;
    private BlurTextureView target;

    public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default, so without this the capture path in onDraw would
        // never run.
        setWillNotDraw(false);

        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(backgroundImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawPending) {
            return;
        }

        if (target != null && !target.isReleased()) {
            Canvas canvasIn = target.lockCanvas();
            if (canvasIn != null) {
                // Example: a height of 2000 and a navigationBarHeight of 150 shift the canvas up
                // by 1850, so rows 1850 to 2000 land at the top of the target.
                drawPending = false;

                // shift up so that only the bottom part of the background lands in the target
                canvasIn.translate(0, -(getHeight() -
                        getResources().getDimensionPixelSize(ColorRes2.navigationBarHeight)));
                // super.draw runs this view's draw pipeline again, now on the target canvas;
                // drawPending was already cleared, so the nested onDraw returns early instead of
                // capturing again.
                super.draw(canvasIn);
                target.unlockCanvasAndPost();
            }
        }
    }

    @Override
    protected void onLayout(boolean p_changed, int p_left, int p_top, int p_right,
            int p_bottom) {
        // The image gets the full measured size, whatever its WRAP_CONTENT height parameter says.
        backgroundImage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int p_widthMeasureSpec, int p_heightMeasureSpec) {
        super.onMeasure(p_widthMeasureSpec, p_heightMeasureSpec);

        ViewParent parent = getParent();
        // The height comes from the parent's measured height rather than the spec, so the parent
        // must already be measured when this runs.
        setMeasuredDimension(getMeasuredWidth(), ((View) parent).getMeasuredHeight());
    }

    public void setColorFilter(int color) {
        backgroundImage.setColorFilter(color);
    }

    public void setImageResource(int resId) {
        backgroundImage.setImageResource(resId);
    }

    public void setTarget(BlurTextureView p_view) {
        target = p_view;
    }
}
