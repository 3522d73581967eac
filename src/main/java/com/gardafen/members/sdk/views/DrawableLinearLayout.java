/*
 * A LinearLayout that lets an outside listener draw onto its canvas after its own content is
 * drawn.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class DrawableLinearLayout extends LinearLayout {

    public interface OnDrawListener {
        void draw(Canvas canvas);
    }

    public OnDrawListener drawListener;

    public DrawableLinearLayout(Context context) {
        super(context);
    }
    public DrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The listener draws on top of whatever super.onDraw produced, and does nothing when
        // unset.
        if (drawListener != null) {
            drawListener.draw(canvas);
        }
    }
}
