/*
 * Builds a bullet row in a FrameLayout, with a bullet glyph in a fixed-width column and the
 * option's text to its right. The text view is built from a new Field2 that carries the option's
 * text and links, and it receives the screen callbacks. updateLayout places both children using
 * widths in dp times the display density, so it must run after both views exist.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;

import app.screens.ScreenCallbacks;

public final class BulletLabelView extends FrameLayout {

    FormTextLabelTextView bulletView;
    FormTextLabelTextView textView;

    public BulletLabelView(BaseActivity context, FieldOption option, ScreenCallbacks callbacks) {
        super(context);

        bulletView = new FormTextLabelTextView(getContext());
        bulletView.setText("\u2022");
        // The bullet is decorative, so screen readers skip it and read only the text.
        bulletView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bulletView);

        Field2 field = new Field2();
        field.title = option.text;
        field.links = option.links;

        textView = new FormTextLabelTextView(context, field, callbacks);
        addView(textView);

        updateLayout();
    }

    public void updateLayout() {
        FrameLayout.LayoutParams textLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The text starts after the bullet column plus the gap. For example, at density 2 the
        // margin is (30 + 10) * 2 = 80 px.
        textLayout.leftMargin = Math.round(getResources().getDisplayMetrics().density * (getBulletWidth() + getTextSpacing()));
        textView.setLayoutParams(textLayout);

        FrameLayout.LayoutParams bulletLayout = new LayoutParams(Math.round(getResources().getDisplayMetrics().density * getBulletWidth()), LayoutParams.WRAP_CONTENT);
        bulletView.setLayoutParams(bulletLayout);
        bulletView.setGravity(Gravity.RIGHT);
        // Only the default glyph gets a column 3 dp narrower, which pulls the right-aligned bullet
        // toward the text. At density 2 the column goes from 60 px to 54 px. This edits the params
        // that were set just above.
        if (bulletView.getText().equals("\u2022")) {
            bulletView.getLayoutParams().width -= Math.round(getResources().getDisplayMetrics().density * 3);
        }
    }

    /**
     * Returns the width in dp, not pixels. Callers multiply it by the display density.
     */
    public float getBulletWidth() {
        return 30;
    }

    public float getTextSpacing() {
        return 10;
    }
}
