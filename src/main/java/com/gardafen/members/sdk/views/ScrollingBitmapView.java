/*
 * Scrolling header strip whose drawing depends on two bitmaps: the one passed to setBitmap, which
 * feeds the shader, and the activity's topCardBitmap. setScrollOffset and onDraw do nothing until
 * both are non-null, so setBitmap must be called before scrolling has any effect.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import app.res.ColorRes2;

/**
 * Draws activity.topCardBitmap through a shader made from the set bitmap, shifted vertically by
 * the scroll offset. The height is fixed by a dimension resource.
 */
public final class ScrollingBitmapView extends View {
    private Shader shader;
    private Bitmap bitmap;
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private MainActivity activity;

    public ScrollingBitmapView(MainActivity activity) {
        super(activity);
        this.activity = activity;

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setScrollOffset(int offset) {
        if (activity.topCardBitmap == null || bitmap == null) {
            return; // Nothing to draw until both bitmaps are set
        }

        // A positive offset moves the shader up. For example, offset 40 puts bitmap row 40 at the
        // top edge. CLAMP repeats the edge pixels past the bitmap's bounds.
        matrix.setTranslate(0, -offset);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activity.topCardBitmap == null || bitmap == null) {
            return;
        }
        canvas.drawBitmap(activity.topCardBitmap, 0,0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The width follows the parent's measure spec, but the height always comes from the
        // dimension, whatever the height spec says.
        int height = getResources().getDimensionPixelSize(ColorRes2.colorI0);

        setMeasuredDimension(width, height);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, which keeps any previous bitmap and shader.
        if (bitmap == null) {
            return;
        }

        this.bitmap = bitmap;
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap);
        shader =  new BitmapShader(bitmap2, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        invalidate();
    }
}
