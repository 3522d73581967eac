/*
 * Vertical form field that wraps a SeekSlider, with an optional bold title label above it. The
 * field's options are spread evenly along the slider's range, so a string value moves the slider
 * to the matching option's position. A layout-change listener calls refreshLayout only when the
 * measured size changes. That call re-applies the label font and margins and refreshes the slider.
 * onDraw lets the slider paint its labels onto this view's canvas.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes2;

import app.ui.FieldWidget;
import app.ui.FontStyles;
import com.gardafen.members.sdk.data.FontStyle;

@SuppressWarnings("WeakerAccess")
public final class SliderFieldView extends LinearLayout implements FieldWidget {

    @SuppressWarnings("WeakerAccess")
    public static String SLIDER_TYPE = "slider";

    private Field2 field;
    private SeekSlider slider;
    /**
     * Both start at 0, so the first layout with a non-zero size triggers a refresh.
     */
    private int lastWidth;
    private int lastHeight;
    private FormLabelView labelView;

    @Override
    public void clearValue() {

    }

    public SliderFieldView(Context context, Field2 field) {
        super(context);
        this.field = field;
        this.field.view = this;
        this.setOrientation(LinearLayout.VERTICAL);
        // The view is not attached yet, so there are no layout params and updateMargins installs
        // its own LinearLayout params.
        updateMargins();

        slider = new SeekSlider(context, field);
        if (SdkCore.isReady) {
            // The content description is only set once SdkCore reports it is ready.
            slider.setContentDescription("_Slider_" + field.name);
        }
        this.field.view = this;
        addView(slider);

        // The label is added after the slider but inserted at index 0, so it appears above the
        // slider.
        addLabel();

        // Needed so the LinearLayout calls onDraw, where the slider labels are painted.
        setWillNotDraw(false);

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean create(Context context, ViewGroup viewGroup, Field2 field, int index) {
        LinearLayout sliderFieldView = new SliderFieldView(context, field);

        FieldLayoutBuilder.Companion.addFieldView(sliderFieldView, viewGroup, index);
        // Registry margins are applied only for ConstraintLayout parents. Other parents use the
        // params built by updateMargins.
        if (viewGroup instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
        }
        sliderFieldView.invalidate();
        return true;
    }

    private void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the measured width and height are compared, so a move that keeps the size does not
        // trigger a refresh.
        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            // only refresh when the measured size actually changed
            refreshLayout();
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();
        }
    }

    private void applyLabelFont() {
        if ((labelView != null) && (labelView.label != null)) {
            FontStyle font = FontStyles.boldFont();
            FontStyle.setFont(labelView.label, font);
        }
    }

    private void addLabel() {
        // A null or empty title means no label, and applyLabelFont then does nothing.
        if (field.title == null || field.title.isEmpty()) {
            return;
        }
        labelView = new FormLabelView(getContext(), field);
        labelView.setFocusable(false);

        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        labelView.label.setTextColor(Color.BLACK);
        applyLabelFont();
        addView(labelView, 0);

        field.view = this;
    }

    @Override
    public void refreshLayout() {
        applyLabelFont();
        updateMargins();
        if (slider != null) {
            slider.refreshLayout();
        }
    }

    public boolean isFilled() {
        return slider.isInteractive();
    }

    /**
     * Locks the slider's selection, then invalidates it so it redraws.
     */
    public void resetSlider() {
        slider.lockSelection();
        slider.invalidate();
    }

    @Override
    public int getBottomMargin() {
        // Any parent's params used here carry margins.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // When updateMargins installed the params, this value includes its extra 5-unit bottom
        // spacing.
        return layoutParams.bottomMargin;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    public int getFieldScore() {
        return slider.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return slider.getFieldValue();
    }

    protected void updateMargins() {
        int inset = getResources().getDimensionPixelSize(ColorRes2.colorAltK0);
        // Footers span the full width, with no side inset.
        if (field.isFooter()) {
            inset = 0;
        }

        ViewGroup.LayoutParams currentParams = getLayoutParams();
        if (currentParams != null && !(currentParams instanceof LinearLayout.LayoutParams)) {
            // The parent's own params (and any registry margins) stay in place.
            return;
        }
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
        // The sides get padding times defaultFontSize plus the inset, and the top adds
        // field.topMargin. The bottom also adds 5 units: padding.bottom 1 with defaultFontSize 2
        // gives 2 + 10 = 12 px.
        containerParams.setMargins(
                Math.round(field.padding.left * SdkCore.defaultFontSize) + inset,
                Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin,
                Math.round(field.padding.right * SdkCore.defaultFontSize) + inset,
                Math.round(field.padding.bottom * SdkCore.defaultFontSize) + Math.round(5f * SdkCore.defaultFontSize)
        );

        setLayoutParams(containerParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw text labels over seekbar
        if (slider != null) {
            // The slider's top is passed so its labels line up with it in this view's coordinates.
            slider.drawLabels(field, canvas, slider.getTop());
        }
    }

    public void setCheckOnForOptionValue(String triageLevel) {
        // At least two options are needed, because the position divides by size - 1.
        if (field.options.size() < 2) {
            return;
        }
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);
            if (!option.value.equals(triageLevel)) {
                continue;
            }
            // The option's index is mapped onto the slider's range. For example, 5 options, max
            // 100 and a match at index 2 give round(2 / 4 * 100) = 50.
            int segment = Math.round(((float) field.options.indexOf(option) / (float) (field.options.size() - 1)) * slider.getMax());
            slider.hasSelection = true;
            slider.setProgress(segment);
            // Only the first option with a matching value is applied.
            break;
        }
    }

    @Override
    public void setFieldValue(Object value) {
        // Non-string values are ignored and leave the slider unchanged.
        if (value instanceof String) {
            setCheckOnForOptionValue((String) value);
        }
    }

    public void setOnSeekBarProgressChangeListener(SeekBarChangeListener onSeekBarProgressChangeListener) {
        slider.setOnSeekBarProgressChangeListener(onSeekBarProgressChangeListener);
    }
}
