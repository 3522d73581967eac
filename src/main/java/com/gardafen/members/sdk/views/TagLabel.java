/*
 * Draws a short text string in white over a rounded rectangle whose fill color callers set, and
 * sizes its own layout params to fit that text. setText stores the text and resizes the view.
 * refresh re-reads the system font scale and font before resizing, so it picks up setting changes.
 * onDraw paints from the rectangle and baseline that those steps compute. The view must already
 * have layout params when text is set, because updateSize writes into them.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ui.FontStyles;

import com.gardafen.members.sdk.data.FontStyle;

public final class TagLabel
extends View {
    private float horizontalPadding;
    private float textWidth;
    /**
     * Y position of the text baseline in pixels. It is derived from density and font scale so that
     * it tracks the height kept in textWidth.
     */
    private float textBaseline;
    private float cornerRadius;
    private RectF backgroundRect = new RectF();
    private Paint backgroundPaint;
    private Paint textPaint;
    private String text;
    private Context context;
    private float density;

    public TagLabel(Context context, AttributeSet _attrs) {
        super(context, _attrs);
        backgroundPaint = new Paint();
        textPaint = new Paint();
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The horizontal padding and corner radius below are fixed at 4 dp each, so on a density-2
        // screen both are 8 px.
        density = this.getResources().getDisplayMetrics().density;
        updateFontSize();
        horizontalPadding = 4.0f * density;
        cornerRadius = 4.0f * density;

        // Text paint
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        applyFont();
        // Letter spacing is in ems and grows with density: 2 / 25 gives 0.08 em. The API level
        // check exists because the setter is only available from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setLetterSpacing(density / 25);
        }

        // background paint
        backgroundPaint.setAntiAlias(true);
        // Starts transparent, so nothing shows behind the text until setColor is called.
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    private void updateSize() {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The width is the measured text plus padding on both sides. A 40 px text with 8 px
        // padding gives 56 px. The height comes from textWidth, and the background rectangle is
        // reset to match both.
        layoutParams.width = Math.round(2 * horizontalPadding + textPaint.measureText(text));
        layoutParams.height = Math.round(textWidth);
        backgroundRect.set(0, 0, layoutParams.width, layoutParams.height);
        requestLayout();
    }

    private void updateFontSize() {
        // Missing the setting falls back to a scale of 1. With density 2 and scale 1 the label is
        // 30 px high with its baseline at 22.3 px.
        float displayScale = Settings.System.getFloat(this.context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        float globalScale = this.getResources().getDisplayMetrics().density * displayScale;
        textWidth = 15.0f * globalScale;
        textBaseline = 11.15f * globalScale;
    }

    public void applyFont() {
        FontStyle.setFont(textPaint, FontStyles.tagLabelFont());
    }

    /**
     * Before any text is set there is nothing to measure, so this returns early.
     */
    public void refresh() {
        if (text == null) {
            return;
        }

        updateFontSize();
        applyFont();
        updateSize();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        if (text != null) {
            canvas.drawText(text, horizontalPadding, textBaseline, textPaint);
        }
    }

    public void setColor(int _color) {
        backgroundPaint.setColor(_color);
        invalidate();
    }

    public void setText(String _text) {
        // A null argument is ignored and the previous text stays.
        if (_text == null) {
            return;
        }
        text = _text;
        updateSize();
        invalidate();
    }
}
