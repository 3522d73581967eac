/*
 * Tappable form row with an icon on the left and the field title in the middle. On the right is a
 * caret, or a progress spinner in the caret's place while loading. readFieldData runs first,
 * because the create steps read the height, padding, colours, font size and weight it stores.
 * Sizes are in units multiplied by SdkCore.defaultFontSize. When the action data sets showHUD, no
 * caret is made, so showLoading and hideLoading return at once. A click passes the field to its
 * clickActionListener, and refreshLayout re-applies the font and then every margin.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes2;
import app.res.DrawableIds;

import app.ui.ColorHelper;
import app.ui.FieldHost;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import org.json.JSONObject;

public class IconButtonView extends RelativeLayout implements FieldWidget, FieldHost {
    @SuppressWarnings("WeakerAccess")
    public static String TYPE = "iconButton";

    private Field2 field;
    private Context context;
    private ImageView iconView;
    private TextView label = null;
    private TDProgressSpinner spinner = null;
    public ImageView caretView = null;
    private RelativeLayout.LayoutParams labelParams;
    private RelativeLayout.LayoutParams iconParams;
    private RelativeLayout.LayoutParams spinnerParams;
    private RelativeLayout.LayoutParams caretParams;
    private LinearLayout.LayoutParams containerParams;
    private int iconResId;
    /**
     * The row height in units multiplied by SdkCore.defaultFontSize. Overridden by "height" in
     * field_data.
     */
    private int height = 80;
    /**
     * Left and right spacing for the icon, caret and spinner, in the same units. Overridden by
     * "hPadding".
     */
    private int horizontalPadding = 10;
    /**
     * Null means the icon is left untinted.
     */
    private Integer iconColor;
    /**
     * -1 means the bold font keeps its own size.
     */
    private float fontSize = -1;
    /**
     * White counts as not set, so createCaret then tints with the primary colour.
     */
    private int caretColor = Color.WHITE;
    private String fontWeight = null;

    @SuppressWarnings("WeakerAccess")
    public IconButtonView(Context context, Field2 field) {
        super(context);
        this.context = context;
        this.field = field;
        this.field.view = this;

        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // createIcon and createCaret must run before createLabel, because the label's RIGHT_OF and
        // LEFT_OF rules use their generated ids.
        readFieldData();
        createIcon();
        createSpinner();
        createCaret();
        createLabel();

        applyBackgroundColor();
        // Runs after every child exists, since it rewrites the params of the icon, the label and,
        // when there is a caret, the spinner and the caret.
        applyMargins();

        setOnClickListener((v) -> onFieldClick(field, v));
    }

    @Override
    public void clearValue() {

    }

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
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are not consumed, so the click listener never fires.
        if (isEnabled()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void setFieldValue(Object value) {
    }

    private void applyMargins() {
        if (containerParams == null) {
            return;
        }

        // The side inset comes from a dimension. Footers and rows with TDFieldOptionEdgeToEdge get
        // no inset.
        int inset = getResources().getDimensionPixelSize(ColorRes2.colorAltK0);
        if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")) {
            inset = 0;
        }

        // Each side is its padding times defaultFontSize, plus the inset on left and right, plus
        // field.topMargin on top. For example, padding.left 2, defaultFontSize 3 and inset 16 give
        // a left margin of 22 px.
        containerParams.setMargins(
                Math.round(field.padding.left * SdkCore.defaultFontSize) + inset,
                Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin,
                Math.round(field.padding.right * SdkCore.defaultFontSize) + inset,
                Math.round(field.padding.bottom * SdkCore.defaultFontSize)
        );

        setLayoutParams(containerParams);

        updateIconLayout();
        updateLabelMargins();

        // The spinner's layout is refreshed only together with the caret's, since the spinner can
        // only be shown when a caret exists.
        if (caretView != null) {
            updateSpinnerLayout();
            updateCaretLayout();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean create(Context context, ViewGroup container, Field2 field, int insetIndex) {
        IconButtonView iconButtonView = new IconButtonView(context, field);
        FieldLayoutBuilder.Companion.addFieldView(iconButtonView, container, insetIndex);
        FieldLayoutBuilder.Companion.applyFieldMargins(context, field);

        return true;
    }

    private int getHorizontalPadding() {
        // For example, hPadding 10 with defaultFontSize 2.5 gives 25 px.
        return Math.round(SdkCore.defaultFontSize * horizontalPadding);
    }

    @Override
    public void hideLoading() {
        // A row without a caret has no loading state to undo.
        if (caretView == null) {
            return;
        }
        caretView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

    }

    /**
     * Does nothing when the field has no click listener.
     */
    private static void onFieldClick(Field2 field, View view) {
        if (field.clickActionListener != null) {
            field.clickActionListener.onAction(field);
        }
    }

    @Override
    public void refreshLayout() {
        applyFont();
        applyMargins();
    }

    private void createCaret() {
        // Hide the caret when the action data sets showHUD:
        JSONObject actionData = field.action.data;

        if (actionData != null) {
            // showHUD may be given as a boolean or as 1:
            if (actionData.optBoolean("showHUD", false) || actionData.optInt("showHUD", 0) == 1) {
                // Don't add the caret view at all:
                return;
            }
        }

        // The id lets the label be laid out LEFT_OF the caret.
        caretView = new ImageView(context);
        caretView.setId(View.generateViewId());
        // With TDFieldOptionNoImage the caret view is still added and keeps its margins, but it
        // shows no drawable.
        if (!field.params.contains("TDFieldOptionNoImage")) {
            caretView.setImageResource(DrawableIds.CARET_ICON);
        }

        // An explicit white caretColor is also replaced by the primary colour, since white is the
        // "not set" marker.
        if (caretColor != Color.WHITE) {
            caretView.setColorFilter(caretColor);
        } else {
            caretView.setColorFilter(ColorHelper.getPrimaryColor(context));
        }

        caretParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        caretParams.addRule(CENTER_VERTICAL);
        caretParams.addRule(ALIGN_PARENT_RIGHT);

        updateCaretLayout();
        addView(caretView);

    }

    private void updateCaretLayout() {
        int margin = getHorizontalPadding();
        // The left margin is the horizontal padding. The right margin is 15 units, e.g. 30 px with
        // defaultFontSize 2.
        caretParams.setMargins(
                margin,
                0,
                Math.round(15f * SdkCore.defaultFontSize),
                0);

        caretView.setLayoutParams(caretParams);

    }

    private void applyBackgroundColor() {
        // -1, the int value of opaque white, is passed when the field names no colour.
        int color = -1;
        if (!field.color.isEmpty()) {
            color = ColorHelper.getNamedColor(context, field.color);
        }
        ColorHelper.setRoundedBackground(this, color, false);
    }

    private void createIcon() {
        iconView = new ImageView(context);
        iconView.setId(View.generateViewId());
        if (iconColor != null) {
            iconView.setColorFilter(iconColor);
        }

        // Uses the same name rule as other drawables: lowercase, dashes to underscores. A miss
        // leaves iconResId at 0.
        if (!field.image.isEmpty()) {
            int resId = context.getResources().
                    getIdentifier(field.image.toLowerCase(java.util.Locale.ROOT).replace("-", "_"),
                            "drawable", context.getPackageName());
            if (resId != 0) {
                iconResId = resId;
                iconView.setImageResource(iconResId);
            }
        }

        iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_VERTICAL);

        updateIconLayout();

        addView(iconView);
    }

    private void updateIconLayout() {
        // The icon is vertically centred and the row wraps its content, so this minimum height
        // sets the row height. For example, height 80 with defaultFontSize 2 gives 160 px.
        iconView.setMinimumHeight(Math.round(SdkCore.defaultFontSize * height));
        iconView.setImageResource(iconResId);
        int margin = getHorizontalPadding();
        iconParams.setMargins(margin, 0, margin, 0);
        iconView.setLayoutParams(iconParams);
    }

    private void createLabel() {
        label = new TextView(context);
        labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(CENTER_VERTICAL);
        // The label fills the space between the icon and, when present, the caret, so a long title
        // does not run under the caret.
        labelParams.addRule(RIGHT_OF, iconView.getId());

        if (caretView != null) {
            labelParams.addRule(LEFT_OF, caretView.getId());
        }

        // With no named text colour the label is black.
        if (field.textColor.isEmpty()) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(ColorHelper.getNamedColor(context, field.textColor));
        }

        updateLabelMargins();

        label.setText(field.title);
        label.setId(View.generateViewId());
        setLabelFor(label.getId());
        applyFont();

        addView(label);
    }

    private void updateLabelMargins() {
        // The same dimension is used for the top and bottom margins, which pad the label
        // vertically.
        int margin = getResources().getDimensionPixelSize(ColorRes2.colorAltL0);
        labelParams.setMargins(0, margin, 0, margin);
        label.setLayoutParams(labelParams);
    }

    // Loading spinner, shown in place of the caret
    private void createSpinner() {
        spinner = new TDProgressSpinner(context);
        spinner.setId(View.generateViewId());
        spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(ALIGN_PARENT_RIGHT);
        spinnerParams.addRule(CENTER_VERTICAL);
        // The spinner stays hidden until showLoading.
        spinner.setVisibility(View.GONE);
        updateSpinnerLayout();
        addView(spinner);
    }

    private void updateSpinnerLayout() {
        // The spinner is square, sized from a dimension, with the horizontal padding on its right.
        int size = getResources().getDimensionPixelSize(ColorRes2.colorAltN0);
        spinnerParams.width = size;
        spinnerParams.height = size;
        int margin = getHorizontalPadding();
        spinnerParams.setMargins(0, 0, margin, 0);

        spinner.setLayoutParams(spinnerParams);

    }

    private void applyFont() {
        // The bold font is the base. fontSize from field_data is multiplied by
        // SdkCore.currentFontSize, not defaultFontSize. "light" and "medium" change the weight,
        // and any other value keeps bold.
        FontStyle font = FontStyles.boldFont();
        if (fontSize != -1) {
            font.setSize(fontSize * SdkCore.currentFontSize);
        }
        if (fontWeight != null && !fontWeight.isEmpty()) {
            switch (fontWeight) {
                case "light":
                    font.inLight();
                    break;
                case "medium":
                    font.inMedium();
                    break;
            }
        }

        FontStyle.setFont(label, font);
    }

    private void readFieldData() {
        Object data = field.data.get("field_data");
        if (data != null) {

            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;
                // Missing keys fall back to 80 and 10. optString with a null fallback leaves
                // fontWeight null when the key is absent.
                this.height = json.optInt("height", 80);
                this.horizontalPadding = json.optInt("hPadding", 10);
                this.fontWeight = json.optString("fontWeight", null);

                // Colours are only set when their key is present, so an absent key keeps the
                // untinted icon or the primary-coloured caret.
                if (json.has("iconColor")) {
                    this.iconColor = ColorHelper.getNamedColor(context, json.optString("iconColor"));
                }
                if (json.has("caretColor")) {
                    this.caretColor = ColorHelper.getNamedColor(context, json.optString("caretColor"));
                }

                if (json.has("fontSize")) {
                    this.fontSize = (float)json.optDouble("fontSize");
                }
            }
        }
    }

    @Override
    public void showLoading() {
        if (caretView == null) {
            return;
        }
        // INVISIBLE keeps the caret's space, so the label, laid out LEFT_OF it, does not shift
        // while the spinner shows.
        caretView.setVisibility(View.INVISIBLE);
        spinner.setColorScheme(field);
        spinner.setVisibility(View.VISIBLE);
        // Tells screen reader users that loading started, since the spinner change is only visual.
        announceForAccessibility("Loading.");
    }
}
