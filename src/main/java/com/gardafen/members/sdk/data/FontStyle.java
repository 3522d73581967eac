package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.res.ColorRes2;
import com.gardafen.members.sdk.SdkCore;

/**
 * Represents the style for a font
 */
public final class FontStyle {

    public static final float MAX_FONT_SCALE_RATIO = 1.2f;

    private Typeface typeface;

    private float size;

    private boolean isItalic = false;

    public FontStyle(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    public FontStyle(Typeface typeface) {
        this.typeface = typeface;
        // The size defaults to 10, and setFont applies it as pixels.
        this.size = 10;
    }

    /**
     * Sets the font style of the textView to the given font
     *
     * @param textView TextView to set the font of
     * @param font FontStyle object to set the font to
     */
    public static void setFont(TextView textView, FontStyle font) {
        // The size is already in pixels, so COMPLEX_UNIT_PX keeps the system font scale from being
        // applied again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
        textView.setTypeface(font.getTypeface());
    }

    /**
     * Sets the font, scaling the size down when the current font scale exceeds the given ratio
     */
    public static void setFont(TextView textView, FontStyle font, float maxScale) {
        float textSize = font.getSize();

        // Caps the effective scale at the threshold. With default 16, current 24 (ratio 1.5) and
        // threshold 1.2, a size of 30 becomes 30 / 24 * (16 * 1.2) = 24, which is 30 scaled by 1.2
        // / 1.5.
        float ratio = SdkCore.currentFontSize / SdkCore.defaultFontSize;
        if (ratio > maxScale) {
            textSize = textSize / SdkCore.currentFontSize
                    * (SdkCore.defaultFontSize * maxScale);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(font.getTypeface());
    }

    /**
     * Paint takes the size in pixels as well.
     */
    public static void setFont(Paint paint, FontStyle font) {
        paint.setTextSize(font.getSize());
        paint.setTypeface(font.getTypeface());
    }

    /**
     * Sets the font style size to the pixel size of the given dimension resource
     *
     * @param context Context object
     * @param dpSize dimension resource id
     * @return FontStyle object with the new size
     */
    public FontStyle fontWithSize(Context context, int dpSize) {
        // The argument is a dimension resource id, not a dp value. getDimensionPixelSize rounds
        // the result to whole pixels.
        return setSize(context.getResources().getDimensionPixelSize(dpSize));
    }

    public float getSize() {
        return size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Set typeface to its bold version
     *
     * @return FontStyle
     */
    public FontStyle inBold() {
        // The italic flag picks the bold face but is itself left unchanged.
        if (isItalic()) {
            return setTypeface(SdkCore.effraBoldItalic);
        }
        return setTypeface(SdkCore.effraBold);
    }

    /**
     * Set typeface to its italic version
     *
     * @return FontStyle
     */
    public FontStyle inItalics() {
        // Matching is by typeface equality. Only the four upright faces map to their italic. Any
        // other typeface, including one that is already italic, becomes effraItalic, so calling
        // this twice on bold yields effraItalic.
        if (getTypeface().equals(SdkCore.effraLight)) {
            setTypeface(SdkCore.effraLightItalic);
        } else if (getTypeface().equals(SdkCore.effraBold)) {
            setTypeface(SdkCore.effraBoldItalic);
        } else if (getTypeface().equals(SdkCore.effra)) {
            setTypeface(SdkCore.effraItalic);
        } else if (getTypeface().equals(SdkCore.effraMedium)) {
            setTypeface(SdkCore.effraMediumItalic);
        } else {
            setTypeface(SdkCore.effraItalic);
        }
        setItalic(true);
        return this;
    }

    /**
     * Mutates and returns the given instance, not a copy.
     */
    public static FontStyle inRegular(FontStyle font) {
        if (font.isItalic()) {
            return font.setTypeface(SdkCore.effraItalic);
        } else {
            return font.setTypeface(SdkCore.effra);
        }
    }

    /**
     * Set typeface to its light version
     *
     * @return FontStyle
     */
    public FontStyle inLight() {
        if (isItalic()) {
            return setTypeface(SdkCore.effraLightItalic);
        }
        return setTypeface(SdkCore.effraLight);
    }

    /**
     * Set typeface to its medium version
     *
     * @return FontStyle
     */
    public FontStyle inMedium() {
        if (isItalic()) {
            return setTypeface(SdkCore.effraMediumItalic);
        }
        return setTypeface(SdkCore.effraMedium);
    }

    public boolean isItalic() {
        return isItalic;
    }

    /**
     * Set typeface to its normal version(no italics)
     *
     * @return FontStyle
     */
    public FontStyle notItalics() {
        // Mirror of inItalics. Any typeface not listed falls back to effra.
        if (getTypeface().equals(SdkCore.effraLightItalic)) {
            setTypeface(SdkCore.effraLight);
        } else if (getTypeface().equals(SdkCore.effraBoldItalic)) {
            setTypeface(SdkCore.effraBold);
        } else if (getTypeface().equals(SdkCore.effraItalic)) {
            setTypeface(SdkCore.effra);
        } else if (getTypeface().equals(SdkCore.effraMediumItalic)) {
            setTypeface(SdkCore.effraMedium);
        } else {
            setTypeface(SdkCore.effra);
        }

        setItalic(false);
        return this;
    }

    /**
     * All setters change this instance in place and return it for chaining. A FontStyle shared
     * between views changes for every one of them.
     */
    public FontStyle setItalic(boolean italic) {
        isItalic = italic;
        return this;
    }

    public FontStyle setSize(float size) {
        this.size = size;
        return this;
    }

    public FontStyle setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** Font size for Header fonts */
    public FontStyle withHeaderSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density > 100) {
            setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorAltI));
        } else {
            setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorAltH));
        }
        return this;
    }

    /** Font size for much larger than regular fonts */
    public FontStyle withLargeBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorAltJ));
        return this;
    }

    /** Font size for medium larger than regular fonts */
    public FontStyle withMediumBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorAltL));
        return this;
    }

    /** Font size for the majority of the fonts */
    public FontStyle withRegularBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorP));
        return this;
    }

    /** Font size for small fonts */
    public FontStyle withSmallBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ColorRes2.colorAltR));
        return this;
    }

    /**
     * Indicates if the font scale of the field should be limited: when the previous field is not
     * added to the root, or the field has a single line or partial size option
     */
    public static boolean limitFontScale(Field2 field) {
        // A null field is never limited.
        if (field == null) {
            return false;
        }

        boolean join = false;

        // Footer fields are checked against the previous field in the footer list, and others
        // against the previous field in the screen. indexOf returns -1 when the field is absent
        // and the first match when it is duplicated. A field at index 0 never joins.
        if (field.isFooter() && field.screenFooter != null) {
            if (field.screenFooter.footerFields.indexOf(field) > 0) {
                Field2 previous = field.screenFooter.footerFields
                        .get(field.screenFooter.footerFields.indexOf(field) - 1);
                if (previous == null || previous.addedToRoot) {
                    join = false;
                } else {
                    join = true;
                }
            }
        } else {
            // Without a screen, only the params below decide.
            if (field.screen == null) {
                join = false;
            } else if (field.screen.fields.indexOf(field) > 0) {
                Field2 previous = field.screen.fields.get(field.screen.fields.indexOf(field) - 1);
                if (previous == null || previous.addedToRoot) {
                    join = false;
                } else {
                    join = true;
                }
            }
        }

        // The option names must match exactly.
        if (join
                || field.params.contains("TDFieldOptionSingleLine")
                || field.params.contains("TDFieldOptionThirdSize")
                || field.params.contains("TDFieldOptionHalfSize")
                || field.params.contains("TDFieldOptionTwoThirdsSize")) {
            return true;
        }

        return false;
    }
}
