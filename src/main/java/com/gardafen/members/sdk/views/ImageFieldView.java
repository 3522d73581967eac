/*
 * Shows a form field's image, and later a picked photo, as an ImageView placed in a form layout.
 * The constructor links the view and the field both ways and picks a drawable named after the
 * field's image. It then sizes the view from an optional image_size value and applies margins
 * built from the field's padding. A photo given through setPhoto loads only once the view has a
 * measured width, either right away or from the next onMeasure, and photoLoaded keeps it from
 * loading twice.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.fieldfactory.FieldLayoutBuilder;
import res.DimenRes;
import app.ui.FieldWidget;
import app.ui.TdLog;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.utils.AttachmentPicker2;

public final class ImageFieldView
extends ImageView
implements FieldWidget {

    public static String typeName = "formImage";

    private Field2 field;

    /**
     * These hold the photo source and width between setPhoto and onMeasure, so the preview can
     * load whichever of the two happens first. photoLoaded is true after a load that succeeded.
     */
    String pendingPath;
    Uri photoUri;
    int measuredWidth;
    boolean photoLoaded;

    public ImageFieldView(Context context, Field2 field) {

        super(context);

        this.field = field;
        this.field.view = this;

        this.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        int sideContentMargin = getResources().getDimensionPixelSize(DimenRes.sideContentMargin);

        // Turns the image name into a resource name, so "Logo-Main" looks up the drawable
        // "logo_main". An id of 0 means there is no such drawable, and the view stays empty.
        int drawableResourceId = context.getResources().getIdentifier(
            field.image.toLowerCase(java.util.Locale.ROOT).replace("-", "_"),
            "drawable",
            context.getPackageName());

        if (drawableResourceId != 0) {
            this.setImageResource(drawableResourceId);
        }

        float density = this.getResources().getDisplayMetrics().density;

        // image_size is "{width,height}" in dp, so "{120,80}" at density 2 gives a fixed 240 by
        // 160 pixel box, shown whole with FIT_CENTER. Any parse failure is logged and keeps full
        // width, wrapped height and CENTER_CROP.
        if (field.action != null && field.action.data != null && !field.action.data.optString("image_size").isEmpty()) {

            String raw = field.action.data.optString("image_size");

            try {

                String[] dimensions = raw
                    .replace("{", "")
                    .replace("}", "")
                    .split(",");

                if (dimensions.length != 2) {
                    throw new Exception();
                }

                float width = Float.parseFloat(dimensions[0]);
                float height = Float.parseFloat(dimensions[1]);

                layoutParams = new LinearLayout.LayoutParams(
                    Math.round(width * density),
                    Math.round(height * density)
                );

                this.setScaleType(ImageView.ScaleType.FIT_CENTER);

            } catch (Exception e) {
                TdLog.logError(this, " error parsing image_size: " + raw + " | " + e.getMessage());
            }
        }

        if (field.isFooter()) {
            sideContentMargin = 0;
        }

        // Field padding is in dp and is added to the side margin, which footers drop. The top also
        // gets an extra 10dp.
        layoutParams.setMargins(
            sideContentMargin + Math.round(field.padding.left * density),
            Math.round(field.padding.top * density) + Math.round(10.0f * density),
            sideContentMargin + Math.round(field.padding.right * density),
            Math.round(field.padding.bottom * density));
        this.setLayoutParams(layoutParams);
    }

    public static boolean create(Context context, ViewGroup layout, Field2 field, int positionIndex) {
        ImageFieldView view = new ImageFieldView(context, field);
        FieldLayoutBuilder.Companion.addFieldView(view, layout, positionIndex);
        FieldLayoutBuilder.Companion.applyFieldMargins(context, field);
        return true;
    }

    @Override
    public Field2 getField() {
        return this.field;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.measuredWidth = this.getMeasuredWidth();

        // The height is forced to the measured width, so the view measures square. With image_size
        // "{120,80}" at density 2 it takes 240 by 240 pixels.
        this.setMeasuredDimension(this.measuredWidth, this.measuredWidth);

        if (!this.photoLoaded && this.photoUri != null && this.measuredWidth > 0) {
            this.loadPhoto();
        }
    }

    private void loadPhoto() {
        // The loader's result is stored, so a failed load is tried again on the next measure pass.
        this.photoLoaded = AttachmentPicker2.loadPreview(this.getContext(), this.measuredWidth, this, this.photoUri, this.pendingPath);
    }

    public void setPhoto(Photo photo) {
        this.photoUri = photo.uri;
        this.pendingPath = photo.pathTo;

        if (this.photoLoaded || this.measuredWidth <= 0) {
            return;
        }

        this.loadPhoto();
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(DimenRes.imageFieldBottomMargin);
    }

    @Override
    public void refreshLayout() {

    }

    @Override
    public void clearValue() {

    }
}
