/*
 * Text view for error messages that shifts itself down by its own measured height and applies the
 * error font on every measure pass.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.FontStyles;

import com.gardafen.members.sdk.data.FontStyle;

public final class ErrorView extends TDTextView {

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setTranslationY(getMeasuredHeight());
        FontStyle.setFont(this, FontStyles.errorFont());
    }
}
