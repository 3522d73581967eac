/*
 * Builds every font style from one of four typefaces in SdkCore and one of four body sizes. Each
 * size is read through the application context. A new FontStyle is made on every call, so a caller
 * may change the result without affecting other callers. Many methods return the same typeface and
 * size under different names, so editing one leaves the others unchanged. regularFontScaled is the
 * only method that changes a style after building it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;

/**
 * The app's named fonts. Each call returns a new FontStyle (FontStyle is changed in place by its
 * with... and in... methods), sized from the body-size dimensions.
 */
public final class FontStyles {

    private FontStyles() {
    }

    /**
     * The context that every size helper reads its dimension from.
     */
    private static Context context() {
        return SdkCore.appContext;
    }

    /**
     * The regular body size, used by most styles; smallSize and mediumSize differ only in which
     * body dimension they read.
     */
    private static FontStyle regularSize(Typeface typeface) {
        return new FontStyle(typeface).withRegularBodySize(context());
    }

    private static FontStyle smallSize(Typeface typeface) {
        return new FontStyle(typeface).withSmallBodySize(context());
    }

    private static FontStyle mediumSize(Typeface typeface) {
        return new FontStyle(typeface).withMediumBodySize(context());
    }

    public static FontStyle regularFont() {
        return regularSize(SdkCore.effra);
    }

    public static FontStyle boldFont() {
        return regularSize(SdkCore.effraBold);
    }

    public static FontStyle mediumFont() {
        return regularSize(SdkCore.effraMedium);
    }

    public static FontStyle lightFont() {
        return regularSize(SdkCore.effraLight);
    }

    /**
     * Same result as pickerText: the regular typeface at the large body size, built without a
     * helper.
     */
    public static FontStyle regularFontLarge() {
        return new FontStyle(SdkCore.effra).withLargeBodySize(context());
    }

    /** The regular font at the user's text size (the current to default font size ratio). */
    public static FontStyle regularFontScaled() {
        FontStyle font = regularFont();
        // The ratio is applied only when both sizes are positive, which avoids a division by zero;
        // e.g. size 14 with current 18 and default 12 becomes 14 * 18 / 12 = 21.
        if (SdkCore.defaultFontSize > 0 && SdkCore.currentFontSize > 0) {
            font.setSize(font.getSize() * SdkCore.currentFontSize / SdkCore.defaultFontSize);
        }
        return font;
    }

    public static FontStyle primary() {
        return regularSize(SdkCore.effra);
    }

    public static FontStyle secondary() {
        return regularSize(SdkCore.effraLight);
    }

    public static FontStyle fieldBodyFont() {
        return regularSize(SdkCore.effra);
    }

    /**
     * The only style at the header size; it uses the medium typeface.
     */
    public static FontStyle fieldHeaderFont() {
        return new FontStyle(SdkCore.effraMedium).withHeaderSize(context());
    }

    public static FontStyle fieldTitle() {
        return regularSize(SdkCore.effraMedium);
    }

    public static FontStyle fieldTitleLabelFont() {
        return smallSize(SdkCore.effraMedium);
    }

    public static FontStyle roundCornersTitle() {
        return smallSize(SdkCore.effra);
    }

    public static FontStyle formCellSubtitleFont() {
        return smallSize(SdkCore.effra);
    }

    public static FontStyle errorFont() {
        return smallSize(SdkCore.effra);
    }

    public static FontStyle actionLabelFont() {
        return regularSize(SdkCore.effraMedium);
    }

    /**
     * The medium body size is used only here and in initialsFont, listCellTitleFont and
     * messageTitleFont.
     */
    public static FontStyle cellToActionButtonFont() {
        return mediumSize(SdkCore.effraMedium);
    }

    public static FontStyle initialsFont() {
        return mediumSize(SdkCore.effraMedium);
    }

    public static FontStyle listCellTitleFont() {
        return mediumSize(SdkCore.effraMedium);
    }

    public static FontStyle listCellSubtitleFont() {
        return smallSize(SdkCore.effra);
    }

    /**
     * Apart from boldFont, the only style on the bold typeface.
     */
    public static FontStyle messageTitleFont() {
        return mediumSize(SdkCore.effraBold);
    }

    public static FontStyle messageBodyFont() {
        return regularSize(SdkCore.effra);
    }

    public static FontStyle messageThreadNameFont() {
        return regularSize(SdkCore.effraMedium);
    }

    public static FontStyle messageThreadSublabelFont() {
        return smallSize(SdkCore.effra);
    }

    public static FontStyle messageThreadDateFont() {
        return smallSize(SdkCore.effra);
    }

    public static FontStyle pickerButton() {
        return regularSize(SdkCore.effraMedium);
    }

    public static FontStyle pickerText() {
        return new FontStyle(SdkCore.effra).withLargeBodySize(context());
    }

    public static FontStyle sliderOptionFont() {
        return smallSize(SdkCore.effra);
    }

    /**
     * Same typeface and size as fieldTitleLabelFont.
     */
    public static FontStyle tagLabelFont() {
        return smallSize(SdkCore.effraMedium);
    }
}
