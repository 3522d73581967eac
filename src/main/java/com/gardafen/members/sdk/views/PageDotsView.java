/*
 * Draws a horizontal row of page-indicator dots, each fading from grey to the active color by its
 * own progress value. setPagesCount sizes the row and resets progress to the first page.
 * setProgress replaces the values and redraws the view. onMeasure sizes the view to fit exactly
 * the row of dots.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.res.ColorRes;
import res.DimenRes;
import app.ui.ColorHelper;

public final class PageDotsView
extends View {

    private int pagesCount = 1;
    private int inactiveColor = 0xFFBEBEBE;
    private int dotColor;

    private int dotSize;
    private int dotSpacing;

    private Paint paint = new Paint();

    private float radius;

    /**
     * Holds one value per page, from 0 for grey to 1 for the active color. onDraw reads one entry
     * for each page, so an array passed to setProgress needs at least pagesCount entries.
     */
    float[] progress;

    public PageDotsView(Context context) {
        super(context);

        this.readDimensions(context);
    }

    private void readDimensions(Context context) {
        this.dotSize = context.getResources().getDimensionPixelSize(DimenRes.pageDotSize);
        this.dotSpacing = context.getResources().getDimensionPixelSize(DimenRes.pageDotSpacing);
        this.dotColor = context.getResources().getColor(ColorRes.pageDotActive);

        this.radius = this.dotSize / 2.0f;

        this.paint.setAntiAlias(true);
    }

    public void setProgress(float[] progressDots) {
        this.progress = progressDots;

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < this.pagesCount; i++) {

            // This is the left edge of dot i. With dotSize 8 and spacing 6, dot 2 starts at 28 and
            // is centred at 32.
            int centreX = (this.dotSize + this.dotSpacing) * i;

            float x = centreX + (this.dotSize / 2.0f);
            float y = this.dotSize / 2.0f;

            // Each dot fades between the inactive and active color by its progress
            int color = ColorHelper.blendColors(
                this.inactiveColor,
                this.dotColor,
                this.progress[i]);

            this.paint.setColor(color);

            canvas.drawCircle(x, y, this.radius, this.paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is the dots plus the gaps between them, so 3 pages of 8 with spacing 6 give 24
        // + 12 = 36 pixels.
        int width = this.pagesCount * this.dotSize + (this.pagesCount - 1) * this.dotSpacing;
        int height = this.dotSize;

        this.setMeasuredDimension(width, height);
    }

    public void setDotColor(int color) {
        this.dotColor = color;

        this.invalidate();
    }

    public void setPagesCount(int count) {
        this.pagesCount = count;

        this.progress  = new float[count];

        if (count > 0) {
            this.progress[0] = 1.0f;
        }
    }
}
