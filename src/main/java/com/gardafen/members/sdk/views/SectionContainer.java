package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Field view made of several part views (for example a date and a time picker). Its value is the
 * parts' values joined by a space, and it holds a valid selection only when every part has one.
 */
public class SectionContainer extends LinearLayout {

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
}
