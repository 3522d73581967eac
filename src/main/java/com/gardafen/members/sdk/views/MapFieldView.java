package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;

import app.ui.FieldWidget;

/**
 * View implementation for Maps field.
 */
public final class MapFieldView extends com.google.android.gms.maps.MapView implements FieldWidget {

    public static String mapViewFieldKey = "mapViewField";
    private Field2 field;

    public MapFieldView(Context context, Field2 field) {
        super(context);

        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.field = field;
        this.field.view = this;
    }

    /**
     * Creates the map widget and adds to layout.
     *
     * @param context         Context used to build the view.
     * @param layoutToAddWith Layout view will be added to.
     * @param field           Field object with data.
     * @param insertIndex     Index to add view to the layout.
     * @return                True if the view was created; false otherwise.
     */
    public static boolean createIfSupported(Context context, ViewGroup layoutToAddWith,
                                            Field2 field, int insertIndex) {
        if (!SdkUtils.isEnabledByDefault() || !SdkUtils.hasGeoApiKey(context)) {
            return false;
        }

        MapFieldView widget = new MapFieldView(context, field);

        FieldLayoutBuilder.Companion.addFieldView(widget, layoutToAddWith, insertIndex);
        FieldLayoutBuilder.Companion.applyFieldMargins(context, field);

        return true;
    }

    @Override
    public void clearValue() {}

    @Override
    public void refreshLayout() {}

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return (field.text != null && !field.text.isEmpty()) ? field.text : null;
    }

    @Override
    public void setFieldValue(Object value) {}

}
