/*
 * Shows a non-editable banner made of the localized word "People", a heart image, and the
 * session's primary key followed by "!", laid out in one horizontal row centred in its parent and
 * aligned to the bottom. It takes part in the form as a FieldWidget but holds no value: setting
 * and clearing do nothing, getFieldValue returns null and the bottom margin is zero. The row is a
 * single accessibility node with a localized "People Love %s!" description.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;
import res.Drawables;
import app.ui.FieldWidget;
import app.ui.FontStyles;

public final class LoveBannerView extends LinearLayout implements FieldWidget {
    protected Field2 field;

    public static String loveName = "loveGardafen";

    private TextView peopleView;
    private TextView loveView;

    public LoveBannerView(Context context, Field2 field) {
        super(context);

        this.field = field;
        // Points the field's view at this banner.
        field.view = this;

        // Density converts the dp margins below to pixels, e.g. at density 2 the 15 dp left margin
        // becomes 30 px and 8.5 dp becomes 17 px.
        float scale = this.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        this.setLayoutParams(layoutParams);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.BOTTOM);

        peopleView = new TextView(context);
        peopleView.setTextColor(Color.BLACK);
        peopleView.setText(SdkCore.sessionListener.getLocalizedString("People"));

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= 21) peopleView.setLetterSpacing(SdkUtils.getScaledTextSize(getContext()));

        this.addView(peopleView);
        this.setLabelFor(peopleView.getId());

        ImageView loveImageView = new ImageView(context);

        LinearLayout.LayoutParams loveLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        loveLayoutParams.leftMargin = Math.round(15 * scale);
        loveLayoutParams.rightMargin = Math.round(11 * scale);
        loveLayoutParams.bottomMargin = Math.round(8.5f * scale);
        loveImageView.setLayoutParams(loveLayoutParams);
        loveImageView.setScaleType(ImageView.ScaleType.CENTER);

        loveImageView.setImageResource(Drawables.loveHeart);

        this.addView(loveImageView);
        this.setLabelFor(loveImageView.getId());

        loveView = new TextView(context);
        loveView.setTextColor(Color.BLACK);
        // The text is the session's primary key with "!" appended and is not localized.
        loveView.setText(SdkCore.sessionListener.getPrimaryKey() + "!");

        if (Build.VERSION.SDK_INT >= 21) loveView.setLetterSpacing(SdkUtils.getScaledTextSize(getContext()));

        this.addView(loveView);
        this.setLabelFor(loveView.getId());

        // Fonts are set once both text views exist; refreshLayout calls the same method to reapply
        // them.
        applyFonts();

        // The row is the accessibility node and speaks the whole banner as one localized phrase.
        this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        AppSdk sdk = SdkCore.sessionListener;
        this.setContentDescription(sdk.getLocalizedString("People Love %s!", sdk.getPrimaryKey()));
    }

    /**
     * Unlike CheckCellView.create, margins are applied whatever the parent type; always returns
     * true.
     */
    static public boolean create(Context context, ViewGroup parentView, Field2 field, int position) {
        LoveBannerView view = new LoveBannerView(context, field);

        FieldLayoutBuilder.Companion fieldsBuilder = FieldLayoutBuilder.Companion;
        fieldsBuilder.addFieldView(view, parentView, position);
        fieldsBuilder.applyFieldMargins(context, field);

        return true;
    }

    private void applyFonts() {
        FontStyle.setFont(loveView, FontStyles.fieldHeaderFont());
        FontStyle.setFont(peopleView, FontStyles.fieldHeaderFont());
    }

    // MARK: FieldWidget

    @Override
    public void refreshLayout() {
        applyFonts();
    }

    @Override
    public void clearValue() {

    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Field2 getField() {
        return field;
    }
}
