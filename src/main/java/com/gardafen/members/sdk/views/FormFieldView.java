/*
 * Tappable button-style field shown as a horizontal row made of an optional tinted icon and an
 * optional title label. The constructor links the field back to this view, then derives layout
 * parameters from the field's size, alignment and padding options. It builds the children and sets
 * up focus, content description, background and accessibility. A tap is passed to the field's
 * clickActionListener. The button holds no value, so the value methods of FieldWidget return null
 * or do nothing. create builds the view and hands it to FieldLayoutBuilder.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;

import accessibility.FormLabelAccessibility;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes2;
import app.res.DrawableIds;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import java.util.Locale;

public final class FormFieldView extends LinearLayout implements FieldWidget {
    public static String TYPE = "button";

    private Field2 fieldData;
    private FormTextLabelTextView labelView;
    /**
     * Reads the listener at tap time, so one set after construction is still used; with none set a
     * tap does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fieldData.clickActionListener != null) {
                fieldData.clickActionListener.onAction(fieldData);
            }
        }
    };

    public FormFieldView(Activity context, Field2 fieldView) {
        super(context);
        fieldData = fieldView;
        // Set before the early return below, so the field points at this view even when the view
        // stays empty.
        fieldView.view = this;

        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        int marginRes = ColorRes2.fieldMargin;
        // Both side margins start at the fieldMargin dimension; footer fields then drop the left
        // one.
        int leftMargin = getResources().getDimensionPixelSize(marginRes);
        int rightMargin = getResources().getDimensionPixelSize(marginRes);
        if (fieldView.isFooter()) {
            leftMargin = 0;
        }

        String name = fieldView.name;
        // Below API 17 a calendarButton returns here with no layout parameters, children or click
        // listener.
        if (name != null && name.equals("calendarButton") && Build.VERSION.SDK_INT < 17) {
            return;
        }

        // -2 is WRAP_CONTENT, and a weight of 0 takes no extra space unless a size option is set.
        int width = -2;
        float weight = 0;

        // Size options drop the side margins and share the row by weight.
        for (String option : fieldView.params) {
            // Every option is checked, so the last size option in the list wins: HalfSize followed
            // by ThirdSize gives a weight of 1/3 and a width of 0, so the row's LinearLayout
            // shares space by weight.
            if (option.equals("TDFieldOptionHalfSize")) {
                leftMargin = 0;
                rightMargin = 0;
                weight = 0.5f;
                width = 0;
            } else if (option.equals("TDFieldOptionTwoThirdsSize")) {
                leftMargin = 0;
                rightMargin = 0;
                weight = (2f/3f);
                width = 0;
            } else if (option.equals("TDFieldOptionThirdSize")) {
                leftMargin = 0;
                rightMargin = 0;
                weight = (1f/3f);
                width = 0;
            }
        }

        LayoutParams lParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lParams.weight = weight;
        // 1, 5 and 3 are Gravity CENTER_HORIZONTAL, RIGHT and LEFT; Center is checked before
        // Right, and Right before Left.
        if (fieldView.params.contains("TDFieldOptionCenter")) {
            lParams.gravity = 1;
        } else if (fieldView.params.contains("TDFieldOptionRight")) {
            lParams.gravity = 5;
        } else if (fieldView.params.contains("TDFieldOptionLeft")) {
            lParams.gravity = 3;
        }

        // Padding is in dp and is scaled by density and added to the base margins: padding.left 8
        // at density 2.0 with a 16px fieldMargin gives 32px. Only the top also adds topMargin, and
        // the bottom has no base margin.
        int marginLeft = leftMargin + Math.round(fieldView.padding.left * density);
        int marginTop = fieldView.topMargin + Math.round(fieldView.padding.top * density);
        int marginRight = rightMargin + Math.round(fieldView.padding.right * density);
        int marginBottom = Math.round(fieldView.padding.bottom * density);
        lParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        setLayoutParams(lParams);
        if (!fieldView.image.isEmpty()) {
            ImageView imageView = new ImageView(context);
            LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(imageParams);
            // Lowercases the name and swaps hyphens for underscores to fit drawable resource
            // names, so "Arrow-Right" looks up arrow_right. A missing resource gives 0 and leaves
            // the icon empty but still added.
            int imageId = context.getResources()
                    .getIdentifier(fieldView.image.toLowerCase(Locale.ROOT).replace("-", "_"), "drawable", context.getPackageName());
            if (imageId != 0) {
                imageView.setImageResource(imageId);
            }

            // Tinted with the field's named colour, or opaque black when none is given.
            if (!fieldView.color.isEmpty()) {
                imageView.setColorFilter(ColorHelper.getNamedColor(context, fieldView.color));
            } else {
                imageView.setColorFilter(-16777216);
            }

            // The icon is decorative and the title is read
            // instead.
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(imageView);
        }

        if (!fieldView.title.isEmpty()) {
            // labelView stays null for an empty title, which applyBoldFont and the accessibility
            // delegate receive as is.
            labelView = new FormTextLabelTextView(context, fieldView);
            labelView.setText(fieldView.title);
            labelView.refreshSpans();
            addView(labelView);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A 10dp gap separates the label from the icon; gravity 16 is CENTER_VERTICAL.
            labelParams.leftMargin = Math.round(10f * density);
            labelParams.gravity = 16;
            labelView.setLayoutParams(labelParams);
        }

        applyBoldFont();
        setOnClickListener(clickListener);
        setFocusable(true);
        // The row takes focus as one unit and its children cannot take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        if (!fieldView.title.isEmpty()) {
            setContentDescription(fieldView.title);
        }

        setBackgroundResource(DrawableIds.fieldBackground);
        ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility(this, fieldView, labelView));
    }

    /**
     * Returns the builder's result; a ConstraintLayout container also has the field's margins
     * applied.
     */
    public static boolean create(MainActivity activity, ViewGroup containerView, Field2 fieldView, int variableId) {
        FormFieldView fieldWidget = new FormFieldView(activity, fieldView);
        FieldLayoutBuilder.Companion builder = FieldLayoutBuilder.Companion;
        boolean added = builder.addFieldToGroup(activity, containerView, variableId, fieldWidget, fieldView);
        if (containerView instanceof ConstraintLayout) {
            builder.applyFieldMargins(activity, fieldView);
        }
        return added;
    }

    /**
     * Run again on refreshLayout so a changed font setting reaches the label.
     */
    private void applyBoldFont() {
        if (labelView != null) {
            FontStyle.setFont(labelView, FontStyles.fieldBodyFont().inBold());
        }
    }

    @Override
    public void refreshLayout() {
        applyBoldFont();
    }

    @Override
    public int getBottomMargin() {
        // Buttons add no extra space below themselves.
        return 0;
    }

    @Override
    public Object getFieldValue() {
        // A button has no value, so this returns null and the setter and clearValue do nothing.
        return null;
    }

    @Override
    public void clearValue() {}

    @Override
    public void setFieldValue(Object value) {}

    @Override
    public Field2 getField() {
        return fieldData;
    }
}
