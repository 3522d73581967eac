/*
 * Applies a fixed Typeface to spanned text for both drawing and measuring, so measured widths
 * match the drawn glyphs.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(final Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Styles the text had that the new typeface lacks are faked: old BOLD_ITALIC (3) with new
     * ITALIC (2) leaves 3 & ~2 = 1, so only fake bold is turned on. A null old typeface counts as
     * plain.
     */
    private void applyTypeface(final Paint paint) {
        final Typeface oldTypeface = paint.getTypeface();
        final int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
        final int newStyle = typeface.getStyle();
        final int fakeStyle = oldStyle & ~newStyle;
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(final TextPaint tP) {
        applyTypeface(tP);
    }

    @Override
    public void updateMeasureState(final TextPaint textPaint) {
        applyTypeface(textPaint);
    }
}
