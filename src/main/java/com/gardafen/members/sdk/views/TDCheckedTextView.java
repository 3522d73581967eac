/*
 * A CheckedTextView that applies the SDK's custom font, read from the layout attributes, when it
 * is inflated.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class TDCheckedTextView extends CheckedTextView {

    public TDCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SdkUtils.applyCustomFont(context, this, attrs);
    }
}
