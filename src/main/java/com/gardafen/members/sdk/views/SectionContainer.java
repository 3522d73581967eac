package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.fieldfactory.FieldLayoutBuilder;
import app.fieldfactory.FieldViewBinder;
import app.ui.FieldWidget;

import com.gardafen.members.sdk.data.Field2;

/**
 * Field view made of several part views (for example a date and a time picker). Its value is the
 * parts' values joined by a space, and it holds a valid selection only when every part has one.
 */
public class SectionContainer extends LinearLayout implements FieldWidget {

    /** The field type of a date-time picker: its parts are its container fields. */
    public static final String TYPE = "formDateTimePicker";

    private Field2 field;

    /** Adds the picker at index and binds each part (the field's container fields) into it. */
    public static boolean create(Context context, ViewGroup parent, Field2 field, int index, FieldViewBinder binder) {
        SectionContainer view = new SectionContainer(context);
        view.field = field;
        field.view = view;
        FieldLayoutBuilder.Companion.addFieldView(view, parent, index);
        if (!field.fieldLayouts.isEmpty()) {
            for (Field2 part : field.fieldLayouts.get(0).containerFields) {
                binder.bind(view, view.getChildCount(), part);
            }
        }
        return true;
    }

    public SectionContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SectionContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null until every part holds a non-empty value.
     */
    public Object getFieldValue() {
        if (!hasValidSelection())
            return null;

        StringBuilder value = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            Object partValue = getPartValue(getChildAt(i));
            if (partValue == null)
                continue;
            if (value.length() > 0)
                value.append(" ");
            value.append(partValue);
        }
        return value.toString();
    }

    public boolean hasValidSelection() {
        boolean hasPart = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isPart(child))
                continue;
            hasPart = true;
            Object partValue = getPartValue(child);
            if (partValue == null || partValue.toString().isEmpty())
                return false;
        }
        return hasPart;
    }

    private static boolean isPart(View child) {
        return child instanceof BaseFieldView || child instanceof FormFieldView2;
    }

    private static Object getPartValue(View child) {
        if (child instanceof BaseFieldView)
            return ((BaseFieldView) child).getFieldValue();
        if (child instanceof FormFieldView2)
            return ((FormFieldView2) child).getFieldValue();
        return null;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    /** The value is the parts': each part takes its own. */
    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public void clearValue() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
