package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field2;

import res.DimenIds;

/**
 * Image view that adjusts the top margin of its parent layout so the image
 * is centered on the line height, plus the field's top padding.
 */
public final class PaddedImageView extends ImageView {
    private Field2 fieldData;
    private int lastHeight;

    public PaddedImageView(Context context, Field2 fieldData) {
        super(context);
        this.fieldData = fieldData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Acting only on a height change keeps repeated measure passes from rewriting the parent's
        // margin.
        if (getMeasuredHeight() != lastHeight) {
            lastHeight = getMeasuredHeight();

            ViewParent parent = getParent();

            if (parent != null && parent instanceof LinearLayout) {
                LinearLayout parentView = (LinearLayout) parent;

                // Pulls the parent up by half the excess of image height over line height, then
                // adds the top padding scaled by density. For a 60 px image, 40 px line height and
                // padding 4 at density 2, the margin is -10 + 8 = -2 px.
                if (parentView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    (( LinearLayout.LayoutParams) parentView.getLayoutParams()).topMargin = -Math.round((lastHeight - getResources().getDimension(DimenIds.lineHeight)) / 2f)

                            // note the use of the scaling type of density instead of default font size.
                            + Math.round(fieldData.padding.top * getResources().getDisplayMetrics().density);
                }
            }
        }
    }
}
