/*
 * Form field widget that paints a filled circle at its left edge, vertically centred. A white
 * title sits over the circle, or a white-tinted drawable replaces the title when the image names
 * an existing resource. Body text goes to the right of the circle, with an optional status date
 * below it. The constructor reads "field_data" first, because addStatusDate and onDraw depend on
 * fieldData and isSubStatus. It then adds the title, text, date and image in that order, and
 * colours the dot paint from field.color. The widget holds no value: the value accessors and
 * clearValue do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes2;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import org.json.JSONObject;

public final class FormBulletView extends RelativeLayout implements FieldWidget {

    public static String bulletType = "formBullet";

    private TextView subtextView, titleView;
    private Field2 field;
    private Paint dotPaint;
    private int dotSize;
    private JSONObject fieldData = null;
    private boolean isSubStatus;

    @Override
    public void clearValue() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    public FormBulletView(Context context, Field2 field) {
        super(context);

        getResources().getDimensionPixelSize(ColorRes2.colorAltK0);

        titleView = new TextView(getContext());
        subtextView = new TextView(getContext());
        dotPaint = new Paint();

        this.field = field;
        // The field keeps a back-reference to this view.
        this.field.view = this;

        // The dimension in pixels is used as the dot diameter, as the square size of the title and
        // the image, and as part of the text's left offset.
        dotSize = getResources().getDimensionPixelSize(ColorRes2.colorAltB0);

        // Only a JSONObject is used. Any other value leaves fieldData null and isSubStatus false,
        // so no date is shown.
        Object data = field.data.get("field_data");
        if (data != null) {
            if (data instanceof JSONObject) {
                fieldData = (JSONObject) data;
                isSubStatus = fieldData.optBoolean("isSubStatus");
            }
        }

        // A ViewGroup skips onDraw by default. Without this call the dot would never be painted.
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // addImage runs after addTitle because it hides the title it replaces. addStatusDate runs
        // after addText because it lays the date below the text.
        addTitle();
        addText();
        addStatusDate();
        addImage();

        int color = ColorHelper.getNamedColor(context, field.color);

        dotPaint.setAntiAlias(true);
        dotPaint.setColor(color);
    }

    /**
     * Returns the success flag that the registry reports for adding the view at the given index.
     * Margins are applied whether or not the add succeeded.
     */
    public static boolean create(Context context, ViewGroup viewGroup, Field2 field, int index) {
        FormBulletView bulletView = new FormBulletView(context, field);
        FieldLayoutBuilder.Companion registry = FieldLayoutBuilder.Companion;
        boolean success = registry.addFieldToGroup(context, viewGroup, index, bulletView, field);
        registry.applyFieldMargins(context, field);
        return success;
    }

    private void addImage() {
        if (field.image.isEmpty()) {
            return;
        }
        // The image name is lowercased and dashes become underscores, so "Check-Mark" is looked up
        // as drawable "check_mark". A result of 0 means not found: no image is added and the title
        // stays visible.
        int resId = getResources().getIdentifier(field.image.toLowerCase(java.util.Locale.ROOT).replace("-", "_"), "drawable", getContext().getPackageName());
        if (resId == 0) {
            return;
        }

        titleView.setVisibility(GONE);

        int dotSizeMargin = dotSize;

        ImageView imageView = new ImageView(getContext());

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(dotSizeMargin, dotSizeMargin);
        imageParams.addRule(CENTER_VERTICAL);
        // CENTER leaves the drawable unscaled inside the dotSize square over the circle.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(resId);
        imageView.setColorFilter(Color.WHITE);
        addView(imageView);
    }

    private void addTitle() {

        int dotSizeMargin = dotSize;

        // The title box is a dotSize square, vertically centred at the left edge, so it lines up
        // with the circle drawn in onDraw.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(dotSizeMargin, dotSizeMargin);
        titleParams.addRule(CENTER_VERTICAL);

        titleView.setLayoutParams(titleParams);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        FontStyle.setFont(titleView, FontStyles.fieldHeaderFont());
        // An empty title leaves the TextView with no text, but it still takes up its square.
        if (!field.title.isEmpty()) {
            titleView.setText(field.title);
        }

        addView(titleView);
    }

    private void addText() {
        RelativeLayout.LayoutParams subtextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The text is aligned to the top, not centred like the dot.
        subtextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int dotSizeMargin = dotSize;
        // The margin clears the dot plus a 12 dp gap. For example, a 60 px dot at density 2 gives
        // 60 + 24 = 84 px.
        subtextParams.leftMargin = dotSizeMargin + Math.round(12 * getResources().getDisplayMetrics().density);
        subtextParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);

        subtextView.setLayoutParams(subtextParams);
        subtextView.setTextColor(Color.BLACK);
        FontStyle.setFont(subtextView, FontStyles.fieldBodyFont());
        if (!field.text.isEmpty()) {
            subtextView.setText(field.text);
        }

        addView(subtextView);
    }

    private void addStatusDate() {
        // optString returns an empty string for a missing key. So a date label is only added when
        // field_data exists and has a non-empty formatted date.
        if (fieldData == null) {
            return;
        }

        String dateString = fieldData.optString("formattedStatusChangeDate");
        if (dateString.isEmpty()) {
            return;
        }

        TextView dateLabel = new TextView(getContext());
        dateLabel.setText(dateString);
        dateLabel.setTextColor(Color.BLACK);
        FontStyle.setFont(dateLabel, FontStyles.lightFont());
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The BELOW rule needs an id on the text view, so one is generated only when a date is
        // shown.
        subtextView.setId(View.generateViewId());
        dateParams.addRule(RelativeLayout.BELOW, subtextView.getId());
        int dotSizeMargin = dotSize;
        dateParams.leftMargin = dotSizeMargin + Math.round(12 * getResources().getDisplayMetrics().density);
        dateParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);

        dateLabel.setLayoutParams(dateParams);
        addView(dateLabel);
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dotSizeMargin = dotSize;

        // The default radius fills the dotSize column. A sub-status dot uses a fixed 18 dp radius
        // instead (36 px at density 2) and shows no title text.
        float radius = dotSizeMargin / 2.0f;
        if (isSubStatus) {
            radius = 18 * getResources().getDisplayMetrics().density;
            titleView.setVisibility(GONE);
        }

        float centerX = dotSizeMargin / 2.0f;
        // The centre is half the dot column across and half the view's current height down,
        // matching the vertically centred title and image.
        float centerY = this.getHeight() / 2.0f;

        canvas.drawCircle(centerX, centerY, radius, dotPaint);
    }

    @Override
    public void refreshLayout() {

    }
}
