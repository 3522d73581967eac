/*
 * Resolves UI colours and builds backgrounds and cursors from them. Each getXColor method prefers
 * a runtime colour held in an SdkCore field and falls back to a resource colour when that field is
 * null. getNamedColor maps string names onto those getters, onto fixed ARGB constants or onto
 * parsed hex strings. The background methods turn a colour plus optional border data into a
 * pressable background, and setCursorColor maps a colour name to a cursor drawable.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.lang.reflect.Field;

import app.res.ColorRes;
import app.res.DrawableIds;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Layout;
import usage.TextureUtils;

public final class ColorHelper {

    /**
     * Interpolates each RGB channel linearly, so ratio 0 gives color1 and 1 gives color2. Channels
     * are truncated: blending 0xFFFF0000 with 0xFF0000FF at 0.5 gives 0xFF7F007F. Alpha is dropped
     * and the result is always opaque.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        float inverseRatio = 1f - ratio;
        int r = (int) (r1 * inverseRatio + r2 * ratio);
        int g = (int) (g1 * inverseRatio + g2 * ratio);
        int b = (int) (b1 * inverseRatio + b2 * ratio);
        return Color.rgb(r, g, b);
    }

    /**
     * A non-null SdkCore.primaryColor overrides the resource colour. The error, error text, light
     * blue and green getters follow the same override-then-fallback pattern.
     */
    public static int getPrimaryColor(Context context) {
        Integer sdkPrimaryColor = SdkCore.primaryColor;

        if (sdkPrimaryColor == null) {
            return context.getResources().getColor(ColorRes.primary);
        } else {
            return sdkPrimaryColor;
        }
    }

    /**
     * Names are tested in order, exactly and case-sensitively, except yellow, cyan and orange,
     * which ignore case. A null, empty or unmatched name yields the default resource colour.
     * "purple" and "primary" both resolve to the primary colour. Any name containing "0x" goes to
     * parseHexColor with the default as fallback, and that test runs before the case-insensitive
     * ones.
     */
    public static int getNamedColor(Context context, String name) {
        int col = context.getResources().getColor(ColorRes.defaultColor);

        if (name == null || name.isEmpty()) {
            return col;
        }

        if (name.equals("lightBlue")) {
            col = getLightBlueColor(context);

        } else if (name.equals("gray")) {
            col = context.getResources().getColor(ColorRes.gray);

        } else if (name.equals("lightGray")) {
            col = context.getResources().getColor(ColorRes.lightGray);

        } else if (name.equals("lighterGray")) {
            col = context.getResources().getColor(ColorRes.lighterGray);

        } else if (name.equals("darkGray")) {
            col = context.getResources().getColor(ColorRes.darkGray);

        } else if (name.equals("messageCellGray")) {
            col = context.getResources().getColor(ColorRes.messageCellGray);

        } else if (name.equals("semiTransparentWhite")) {
            // White with alpha 0x33, about 20% opaque.
            col = 0x33FFFFFF;

        } else if (name.equals("purple")) {
            col = getPrimaryColor(context);

        } else if (name.equals("primary")) {
            col = getPrimaryColor(context);

        } else if (name.equals("green")) {
            col = getGreenColor(context);

        } else if (name.equals("greenAccessible")) {
            col = context.getResources().getColor(ColorRes.greenAccessible);

        } else if (name.equals("white")) {
            col = 0xFFFFFFFF;

        } else if (name.equals("black")) {
            col = 0xFF000000;

        } else if (name.equals("clear")) {
            col = 0x00FFFFFF;

        } else if (name.equals("error")) {
            col = getErrorColor(context);

        } else if (name.equals("errorText")) {
            col = getErrorTextColor(context);

        } else if (name.equals("cvsRed")) {
            col = context.getResources().getColor(ColorRes.cvsRed);

        } else if (name.equals("red")) {
            col = 0xFFFF0000;

        } else if (name.equals("partner_healthiestyou_orange")) {
            col = 0xFFF57C00;

        } else if (name.equals("fieldTitleLabelTextColor") ) {
            col = context.getResources().getColor(ColorRes.fieldTitleLabelTextColor);

        } else if (name.contains("0x")) {
            col = parseHexColor(name, col);

        } else if (name.equalsIgnoreCase("yellow")) {
            col = Color.YELLOW;

        } else if (name.equalsIgnoreCase("cyan")) {
            col = Color.CYAN;

        } else if (name.equalsIgnoreCase("orange")) {
            col = 0xFFFFB600;
        }

        return col;
    }

    /**
     * Reads fixed positions from the start of the string as RRGGBB after a two-character prefix,
     * so "0xFF8800" gives red 255, green 136 and blue 0, fully opaque. Alpha in the input is not
     * read: "0x80FF8800" is taken as 0x80FF88. Input that is too short or not hex throws, is
     * logged, and col is returned unchanged.
     */
    public static int parseHexColor(String s, int col) {
        try {
            int r = Integer.valueOf(s.substring(2, 4), 16);
            int g = Integer.valueOf(s.substring(4, 6), 16);
            int b = Integer.valueOf(s.substring(6, 8), 16);

            col = Color.rgb(r, g, b);
        } catch (Exception e) {
            String msg = e.getMessage();
            TdLog.logError(ColorHelper.class, "error parsing HEX color: " + msg);
        }

        return col;
    }

    public static int getErrorTextColor(Context context) {
        Integer sdkColor = SdkCore.errorTextColor;

        if (sdkColor == null) {
            return context.getResources().getColor(ColorRes.errorText);
        } else {
            return sdkColor;
        }
    }

    public static int getErrorColor(Context context) {
        Integer sdkColor = SdkCore.errorColor;

        if (sdkColor == null) {
            return context.getResources().getColor(ColorRes.error);
        } else {
            return sdkColor;
        }
    }

    /**
     * Only "purple" and "green" have their own cursor drawables; any other value, including null,
     * gives the default. The null check must come first because switching on a null String throws
     * NullPointerException.
     */
    private static int getCursorColorRes(String color) {
        int cursor = DrawableIds.cursorDefault;

        if (color == null) {
            return cursor;
        }

        switch (color) {
            case "purple":
                cursor = DrawableIds.cursorPurple;
                break;

            case "green":
                cursor = DrawableIds.cursorGreen;
                break;
        }

        return cursor;
    }

    public static int getDarkerShade(int color) {
        return TextureUtils.adjustBrightness(color);
    }

    public static int getLightBlueColor(Context context) {
        Integer sdkColor = SdkCore.lightBlueColor;

        if (sdkColor == null) {
            // There is no light-blue resource fallback; without an SDK value this returns the
            // default colour.
            return context.getResources().getColor(ColorRes.defaultColor);
        } else {
            return sdkColor;
        }
    }

    public static int getGreenColor(Context context) {
        Integer sdkColor = SdkCore.greenColor;

        if (sdkColor == null) {
            return context.getResources().getColor(ColorRes.green);
        } else {
            return sdkColor;
        }
    }

    /**
     * The corner radius is four times SdkCore.defaultFontSize in pixels, for example 64 for a size
     * of 16. No layout is passed, so no border is drawn.
     */
    public static void setRoundedBackground(View view, int color, boolean withBlueRadius) {
        setBackgroundWithBorder(view, color, withBlueRadius, SdkCore.defaultFontSize * 4, null);
    }

    /**
     * The border appears only when layout supplies both a thickness and a colour. Thickness is
     * scaled by SdkCore.defaultFontSize and truncated, so 0.1 at size 20 gives 2 px, and any
     * product below 1 gives 0.
     */
    public static void setBackgroundWithBorder(View view, int color, boolean withBorderRadius, float cornerRadius, Layout layout) {
        Integer borderThickness = null;
        Integer borderColor = null;

        if (layout != null) {
            if (layout.borderThickness != null) {
                borderThickness = (int) (layout.borderThickness * SdkCore.defaultFontSize);
            }

            if (layout.borderColor != null) {
                borderColor = layout.borderColor;
            }
        }

        boolean hasBorder = borderThickness != null && borderColor != null;
        int rippleColor;

        // if background is white and a border is set, derive the pressed color from the border color
        if (hasBorder && color == Color.WHITE) {
            // Alpha 35 of 255 gives roughly a 14% tint of the border colour as press feedback on
            // white bordered backgrounds.
            rippleColor = ColorUtils.setAlphaComponent(borderColor, 35);
        } else {
            rippleColor = getDarkerShade(color);
        }

        // version 21 or higher
        if (Build.VERSION.SDK_INT >= 21) {
            StateListDrawable states = new StateListDrawable();
            GradientDrawable gd = new GradientDrawable();

            gd.setColor(color);

            if (withBorderRadius) {
                gd.setCornerRadius(cornerRadius);
            }

            if (hasBorder) {
                gd.setStroke(borderThickness, borderColor);
            }

            // Every entry holds the same drawable, so the resting look never changes and only the
            // ripple shows presses.
            states.addState(new int[]{ android.R.attr.state_enabled}, gd);
            states.addState(new int[]{android.R.attr.state_activated}, gd);
            states.addState(new int[]{android.R.attr.state_window_focused}, gd);
            // and in every other state: a disabled view in a window without focus still shows
            states.addState(new int[0], gd);

            // use the selectable background
            int[][] empty_arr = new int[][]{new int[0]};
            int[] selectedColors = new int[] {rippleColor};
            ColorStateList colorStateList = new ColorStateList(empty_arr, selectedColors);
            // The single empty state set applies the ripple colour in every state. With a null
            // mask, the ripple is masked by the content layers, so rounded corners stay rounded.
            RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, states, null);

            view.setBackground(rippleDrawable);
        }
        // version below 21
        else {
            // Without RippleDrawable, press feedback comes from a second solid drawable in
            // rippleColor that has the same radius and border.
            StateListDrawable states = new StateListDrawable();

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(color);

            GradientDrawable gd2 = new GradientDrawable();
            gd2.setColor(rippleColor);

            if (withBorderRadius) {
                gd.setCornerRadius(cornerRadius);
                gd2.setCornerRadius(cornerRadius);
            }

            if (hasBorder) {
                gd.setStroke(borderThickness, borderColor);
                gd2.setStroke(borderThickness, borderColor);
            }

            // The pressed entry must come first because StateListDrawable uses the first entry
            // that matches, and a pressed view is normally also enabled. With no empty-state
            // entry, a view matching none of these states shows no background.
            states.addState(new int[]{ android.R.attr.state_pressed}, gd2);
            states.addState(new int[]{ android.R.attr.state_enabled}, gd);
            states.addState(new int[]{android.R.attr.state_activated}, gd);
            states.addState(new int[]{android.R.attr.state_window_focused}, gd);

            view.setBackground(states);
        }
    }

    /**
     * API 29 and up offer a public setter. Older versions set TextView's private
     * mCursorDrawableRes by reflection, and any failure there is swallowed, leaving the cursor as
     * it was.
     */
    public static void setCursorColor(EditText editText, String color) {
        int cursor = getCursorColorRes(color);

        if (Build.VERSION.SDK_INT >= 29) {
            editText.setTextCursorDrawable(cursor);
        } else {
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(editText, cursor);
                // Used for older Android versions
            } catch (Exception ignored) {}
        }
    }
}
