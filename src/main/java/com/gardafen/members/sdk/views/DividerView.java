/*
 * Draws a thin full-width line that serves as a divider field in a form. The constructor takes the
 * background color from the field's color name, or black when the name is empty, and reads the
 * thickness in dp from the field's text. It sets margins from the field's padding plus a
 * horizontal inset, which the edge-to-edge option removes. The static create builds the view, has
 * FieldLayoutBuilder insert it, and reapplies the field margins when the container is a
 * ConstraintLayout. The divider holds no value, so the value methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes2;
import app.ui.ColorHelper;
import app.ui.FieldWidget;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

public final class DividerView extends View implements FieldWidget {
    private Field2 model;

    public static String TYPE = "divider";

    public DividerView(Context context, Field2 model) {
        super(context);

        this.model = model;


        if (!model.color.isEmpty()) {
            setBackgroundColor(ColorHelper.getNamedColor(context, model.color));
        } else {
            setBackgroundColor(Color.BLACK);
        }

        float density = getResources().getDisplayMetrics().density;

        // A result of -1 falls back to 1 dp; any other value is taken as dp, so text "3" at
        // density 2.0 gives a 6 px line.
        int thickness = SdkUtils.parseIntOrDefault(model.text);
        if (thickness == -1) {
            thickness = Math.round(1f * density);
        } else {
            thickness = Math.round(thickness * density);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness);
        // The standard horizontal field margin is added to both sides, on top of the field's own
        // padding.
        int padding = getResources().getDimensionPixelSize(ColorRes2.fieldHorizontalMargin);

        // Edge-to-edge drops that inset, so only the field's own padding is left.
        if (model.params.contains("TDFieldOptionEdgeToEdge")) {
            padding = 0;
        }
        params.setMargins(Math.round(model.padding.left * density) + padding, Math.round(model.padding.top * density) + model.topMargin, Math.round(model.padding.right * density) + padding, Math.round(model.padding.bottom * density));
        setLayoutParams(params);
    }

    public static boolean create(Context context, ViewGroup container, Field2 field, int index) {
        DividerView view = new DividerView(context, field);
        FieldLayoutBuilder.Companion.addFieldView(view, container, index);
        if (container instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
        }
        // Returns true in every case, whatever the add call did.
        return true;
    }

    @Override
    public void refreshLayout() {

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
        return 0;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }
}
