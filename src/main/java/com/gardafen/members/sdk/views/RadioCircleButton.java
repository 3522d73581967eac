package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The radio-circle form of CheckBoxBase, for options of which only one can be chosen.
 */
public class RadioCircleButton extends CheckBoxBase {

    public RadioCircleButton(Context context, String colorName) {
        super(context, colorName);
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
        setButtonDrawable(attrs.getDrawable(0));
        attrs.recycle();
    }
}
