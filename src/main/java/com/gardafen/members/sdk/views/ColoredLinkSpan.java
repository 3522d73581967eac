/*
 * A clickable text span, left abstract so each user supplies onClick. It paints its text bold and
 * without underline, in a normal color or, while pressed, a darker shade of that color.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import app.ui.ColorHelper;
import app.ui.FontStyles;

public abstract class ColoredLinkSpan extends ClickableSpan {
    private int normalColor = Color.BLACK;
    /**
     * Derived from black when the span is created; the int constructor derives it from the given color.
     */
    private int pressedColor = ColorHelper.getDarkerShade(this.normalColor);
    private boolean pressed;

    public ColoredLinkSpan() {
    }


    /**
     * Only stores the flag, and the matching color appears the next time the text redraws and
     * calls updateDrawState.
     */
    public void setPressedState(boolean pressedState) {
        this.pressed = pressedState;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(this.pressed ? this.pressedColor : this.normalColor);
        ds.setUnderlineText(false);
        ds.setTypeface(FontStyles.regularFont().inBold().getTypeface());
    }

    /**
     * Sets both colors, replacing the black-based defaults from the field initializers.
     */
    public ColoredLinkSpan(int color) {
        this.normalColor = color;
        this.pressedColor = ColorHelper.getDarkerShade(color);
    }
}
