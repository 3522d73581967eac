/*
 * Horizontal row that shows a field's title as text, with an optional icon on the left or right,
 * and passes taps to the field's click listener. The constructor renders the title as Markdown,
 * HTML or plain text depending on the options, then applies font and color, places the icon and
 * installs an accessibility delegate. Touches go through handleTouch, which dims the icon and
 * darkens the text while pressed and clicks on release. refreshLayout reapplies the font. The
 * value is the field's text with every dollar sign removed.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

import accessibility.FormLabelAccessibility;

import app.res.ColorRes2;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.FormFieldUtils;
import app.ui.ViewUtils;

public final class FormLabelView extends LinearLayout implements FieldWidget {
    /** The field type of a label row that takes taps (a link). */
    public static final String TYPE = "formLabel";

    /**
     * The color used when the row is not pressed, and the base for the darker pressed shade; it
     * stays black unless the field names a text color.
     */
    private int textColor = Color.BLACK;
    private Field2 model;
    public FormTextLabelTextView label;
    public ImageView icon;

    private enum IconSide {
        LEFT,
        RIGHT
    }

    public FormLabelView(Context context, final Field2 model) {
        super(context);
        this.model = model;
        model.view = this;

        // The same-line options set RelativeLayout params for a RelativeLayout parent; the right
        // option also aligns the row to that parent's right edge.
        if (model.params.contains("TDFieldOptionSingleLine") || model.params.contains("TDFieldOptionSameLine")) {
            RelativeLayout.LayoutParams sameLineParams;
            sameLineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (model.params.contains("TDFieldOptionRight")) {
                sameLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            setLayoutParams(sameLineParams);
        }
        label = new FormTextLabelTextView(context, model);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        label.setLayoutParams(layoutParams);

        // Markdown takes precedence over HTML when both options are set.
        if (model.params.contains("TDFieldOptionMarkdown")) {
            SdkUtils.renderMarkdown(context, label, model.title);
        } else if (model.params.contains("TDFieldOptionHTML")) {
            label.setText(Html.fromHtml(model.title));
        } else {
            label.setText(model.title);
        }

        applyFont();

        if (!model.textColor.isEmpty()) {
            textColor = ColorHelper.getNamedColor(context, model.textColor);
            label.setTextColor(textColor);
        }

        // Called after the text, font and color have all been applied.
        label.refreshSpans();

        // Child order sets the icon's side in this horizontal row: adding the icon before the
        // label puts it on the left, adding it after puts it on the right.
        if (!model.image.isEmpty() && model.params.contains("TDFieldOptionIconLeft")) {
            addIcon(IconSide.LEFT);
            addView(label);
        } else if (!model.image.isEmpty()) {
            addView(label);
            addIcon(IconSide.RIGHT);
        } else {
            addView(label);
        }

        // The listener is read from the field at click time, so a listener set on the field later
        // still takes effect.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final OnActionListener listener = model.clickActionListener;
                if (listener != null) {
                    listener.onAction(model);
                }
            }
        });

        this.model.view = this;

        // Footer labels without an image get equal top and bottom padding.
        if (model.isFooter() && model.image.isEmpty()) {
            final int topPadding = getResources().getDimensionPixelSize(ColorRes2.fieldBottomSpacing);
            setPadding(0, topPadding, 0, topPadding);
        }

        // The row takes focus only when the field has actionable content, and its children are
        // blocked from focus, so the row acts as a single focus target.
        setFocusable(FormFieldUtils.hasActionableContent(model));
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setBackgroundResource(DrawableIds.labelBackground);

        ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility(this, model, label));
    }

    private void addIcon(IconSide side) {
        // When createImage returns null, no icon is added and icon stays null.
        icon = ViewUtils.createImage(getContext(), model.image);
        if (icon != null) {
            icon.setColorFilter(ColorHelper.getNamedColor(getContext(), model.color));
            // The cast requires createImage to have set LinearLayout params on the image.
            LayoutParams iconParams = (LayoutParams)icon.getLayoutParams();
            int sideMargin;
            // The fax option wins over the adjust option; the adjust option also moves the icon
            // down by 1 dp.
            if (model.params.contains("TDFieldOptionLabelFax")) {
                sideMargin = getResources().getDimensionPixelSize(ColorRes2.faxIconMargin);
            } else if (model.params.contains("TDFieldOptionAdjustIcon")) {
                sideMargin = getResources().getDimensionPixelSize(ColorRes2.adjustedIconMargin);
                iconParams.topMargin = Math.round(1f * getResources().getDisplayMetrics().density);
            } else {
                sideMargin = getResources().getDimensionPixelSize(ColorRes2.iconMargin);
            }
            setIconMargin(side, iconParams, sideMargin);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            addView(icon);
        }
    }

    private void setIconMargin(IconSide side, LayoutParams params, int sideMargin) {
        // The margin goes on the side that faces the label: right for a left icon, left for a
        // right icon.
        switch (side) {
            case LEFT:
                params.rightMargin = sideMargin;
                break;
            case RIGHT:
                params.leftMargin = sideMargin;
                break;
        }
    }

    private void applyFont() {
        FontStyle fontStyle = FontStyles.fieldHeaderFont();
        // The header option uses the header font and pulls the text up by 6 dp with negative top
        // padding, which is -12 px at density 2.0. The medium header option uses the same font
        // without the shift. Otherwise the label refreshes its own layout.
        if (model.params.contains("TDFieldOptionFontHeader")) {
            FontStyle.setFont(label, fontStyle);
            float density = getResources().getDisplayMetrics().density;
            int verticalPadding = Math.round(6f * density);
            label.setPadding(0, -verticalPadding, 0, 0);
        } else if (model.params.contains("TDFieldOptionFontMediumHeader")) {
            FontStyle.setFont(label, fontStyle);
        } else {
            label.refreshLayout();
        }
    }

    private void setPressedState(boolean pressed) {
        if (pressed) {
            if (icon != null) {
                // While pressed the icon drops to 45% opacity and the text takes a darker shade of
                // textColor; releasing restores both.
                icon.setAlpha(0.45f);
            }

            label.setTextColor(ColorHelper.getDarkerShade(this.textColor));
        } else {
            if (icon != null) {
                icon.setAlpha(1f);
            }

            label.setTextColor(this.textColor);
        }
    }

    // Shows the pressed state while touched and clicks on release when a click listener is set.
    public boolean handleTouch(MotionEvent event, boolean fingerInside) {
        // Without a click listener, the event goes to the default LinearLayout touch handling.
        final OnActionListener listener = model.clickActionListener;
        if (listener == null) {
            return super.onTouchEvent(event);
        }

        // DOWN and MOVE show the pressed state; UP, CANCEL and any other action clear it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        // The click fires only on UP with the finger inside. True is returned so every event of
        // the gesture is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP && fingerInside) {
            callOnClick();
        }

        return true;
    }

    @Override
    public void refreshLayout() {
        applyFont();
    }

    @Override
    public Field2 getField() {
        return model;
    }

    @Override
    public void clearValue() {

    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ColorRes2.fieldBottomSpacing);
    }

    @Override
    public String getFieldValue() {
        // Empty text gives null; otherwise dollar signs are stripped, so "$12.50" becomes "12.50".
        if (model.text.isEmpty()) {
            return null;
        } else {
            return model.text.replace("$", "");
        }
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes fingerInside as true, so every UP clicks; code that tracks the finger's bounds
        // can call handleTouch directly instead.
        return this.handleTouch(event, true);
    }
}
