package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

import app.ui.ColorHelper;

/**
 * Check box tinted in a field's colour (purple when the field names none). While its error status
 * is set it is tinted in the error colour.
 */
public class CheckBoxBase extends CheckBox {
    private final int color;
    private boolean errorStatus;

    public CheckBoxBase(Context context, String colorName) {
        super(context);
        setId(View.generateViewId());
        color = ColorHelper.getNamedColor(context, colorName == null || colorName.isEmpty() ? "purple" : colorName);
        applyTint();
    }

    public boolean getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
        applyTint();
    }

    private void applyTint() {
        int tint = errorStatus ? ColorHelper.getErrorColor(getContext()) : color;
        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.LTGRAY, tint}));
    }
}
