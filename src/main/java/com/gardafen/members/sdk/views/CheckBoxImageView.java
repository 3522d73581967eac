/*
 * An image view whose spoken content description is rewritten with checkbox wording while a screen
 * reader is on and SdkCore.isReady is false; in every other case the stored description is
 * returned unchanged.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.SdkCore;

public final class CheckBoxImageView extends ImageView {
    public CheckBoxImageView(Context context) {
        super(context);
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        if (super.getContentDescription() != null && !super.getContentDescription().toString().isEmpty()) {
            final String description = super.getContentDescription().toString();
            // Inside a ResponseFieldsView the stored text is kept as a prefix, so "Terms" becomes
            // "Terms checkbox, selected. Double tap to activate."; anywhere else the stored text
            // is dropped and only the checkbox state is spoken.
            if (!SdkCore.isReady && SdkCore.isScreenReaderEnabled()) {
                if (getParent() instanceof ResponseFieldsView) {
                    if (isSelected()) {
                        return description + " checkbox, selected. Double tap to activate.";
                    }
                    return description + " checkbox, not selected. Double tap to activate.";
                }

                if (isSelected()) {
                    return "checkbox, selected. Double tap to activate.";
                }

                return "checkbox, not selected. Double tap to activate.";
            }

            return description;
        }

        // A null or empty description gets no checkbox wording, even with a screen reader on.
        return super.getContentDescription();
    }
}
