/*
 * Vertical field that shows an optional gray title above a bold value. Depending on the options,
 * the value is converted to a formatted date, a localized yes or no, or a state name looked up in
 * a bundled JSON asset, and it can also be uppercased. The constructor then builds the margins.
 * With the bottom-divider option it adds a divider line and uses only the horizontal inset;
 * otherwise it combines the field's density-scaled padding with that inset. Size options then
 * switch the width to a weight and remove the side margins. Fonts are applied last, and again on
 * refreshLayout; create adds the view through FieldLayoutBuilder and returns whether it was added.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import app.screens.ScreenCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormTextPairView extends LinearLayout implements FieldWidget {
    private Field2 model;
    private FormTextLabelTextView titleView;
    /**
     * Null when the field text is empty, so getTextView can return null.
     */
    private FormTextLabelTextView textView;
    /**
     * Built in the constructor, filled by the margin branches and the size loop, then set on this
     * view.
     */
    private LayoutParams params;

    public static String TYPE = "formTextLabel";

    public FormTextPairView(final BaseActivity activity, final Field2 model, ScreenCallbacks callbacks) {
        super(activity);
        this.model = model;
        this.model.view = this;

        setOrientation(VERTICAL);
        if (model.params.contains("TDFieldOptionRight")) {
            // The right option right-aligns both lines.
            setGravity(Gravity.RIGHT);
        }

        float density = getResources().getDisplayMetrics().density;

        // The title line is created only for a non-empty title; otherwise titleView stays null and
        // setText does nothing.
        if (!model.title.isEmpty()) {
            titleView = new FormTextLabelTextView(activity);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = Math.round(1.25f * density);
            titleView.setLayoutParams(layoutParams);
            titleView.setText(model.title);
            addView(titleView);
            titleView.setTextColor(ColorHelper.getNamedColor(activity, "darkGray"));
        }

        if (!model.text.isEmpty()) {
            String outputText = model.text;

            if (model.params.contains("TDFieldOptionConvertFullDate")) {
                // The 24-hour option matters only together with the full date conversion.
                boolean is24Hours = model.params.contains("TDFieldOption24HoursFormat");

                outputText = SdkUtils.formatIsoDateTime(callbacks.getScreenName(), outputText, is24Hours);
            } else if (model.params.contains("TDFieldOptionConvertBool")) {
                // Any value other than exactly "Y", including "y" or "N", shows the localized
                // "No".
                if (outputText.equals("Y")) {
                    outputText = SdkCore.sessionListener.getLocalizedString("Yes");
                } else {
                    outputText = SdkCore.sessionListener.getLocalizedString("No");
                }
            } else if (model.params.contains("TDFieldOptionConvertState")) {
                try {
                    // The asset is read and parsed for every view built. It should be an array of
                    // objects with value and text, and the first matching value replaces the text.
                    // Any exception leaves the text unconverted.
                    JSONArray stateList = new JSONArray(SdkUtils.readAssetText(activity, "gardafen_sdk/state_strings.txt"));
                    for (int i = 0; i < stateList.length(); i++) {
                        JSONObject iter = stateList.getJSONObject(i);
                        if (outputText.equals(iter.optString("value"))) {
                            outputText = iter.optString("text");
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Uppercasing runs after conversion, so it also applies to localized or looked-up
            // text.
            if (model.params.contains("TDFieldOptionCapitalizeCharacters")) {
                outputText = outputText.toUpperCase();
            }

            // The link option uses the constructor that also receives the field and the callbacks.
            if (model.params.contains("TDFieldOptionIsLink")) {
                textView = new FormTextLabelTextView(activity, model, callbacks);
            } else {
                textView = new FormTextLabelTextView(activity);
            }

            // The value is always bold; its typeface is set later by applyFonts.
            textView.setBold(true);
            textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(outputText);
            if (!model.textColor.isEmpty()) {
                textView.setTextColor(ColorHelper.getNamedColor(activity, model.textColor));
            } else {
                textView.setTextColor(Color.BLACK);
            }
            addView(textView);
        }

        // Created before the branches so that both branches fill the same params.
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A bottom divider uses different spacing than the default.
        if (model.params.contains("TDFieldOptionHasBottomDivider")) {
            // The divider is a child of this view, placed below the value. Its margins are the
            // field padding plus 7.5 dp above and 3 dp below, so top padding 4 at density 2.0
            // gives 23 px, plus topMargin.
            View v = new View(activity);
            LayoutParams divParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(ColorRes2.dividerHeight));
            divParams.setMargins(Math.round(model.padding.left * density), Math.round((model.padding.top + 7.5f) * density) + model.topMargin, Math.round(model.padding.right * density), Math.round((model.padding.bottom + 3f) * density));
            v.setLayoutParams(divParams);
            if (!model.color.isEmpty()) {
                v.setBackgroundColor(ColorHelper.getNamedColor(activity, model.color));
            } else {
                v.setBackgroundColor(getResources().getColor(ColorRes.dividerColor));
            }
            addView(v);

            // Non-footer rows get only the horizontal inset on these params; footers keep zero
            // margins.
            if (!model.isFooter()) {
                int padding = getResources().getDimensionPixelSize(ColorRes2.fieldHorizontalMargin);
                params.setMargins(padding, 0, padding, 0);
            }
        } else {
            // For example, padding.left 8 at density 2.0 plus a 16 px inset gives a 32 px left
            // margin.
            int padding = getResources().getDimensionPixelSize(ColorRes2.fieldHorizontalMargin);
            params.setMargins(Math.round(model.padding.left * density) + padding, Math.round(model.padding.top * density) + model.topMargin, Math.round(model.padding.right * density) + padding, Math.round(model.padding.bottom * density));
        }

        int leftMargin = params.leftMargin;
        int topMargin = params.topMargin;
        int rightMargin = params.rightMargin;
        int bottomMargin = params.bottomMargin;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        float weight = 0f;
        // Every option is checked, so the last size option in the list wins. A size option sets
        // width 0 with a weight so the field can share a row, and clears the side margins while
        // keeping top and bottom.
        for (String option : model.params) {
            if (option.equals("TDFieldOptionHalfSize")) {
                width = 0;
                weight = 0.5f;
                leftMargin = rightMargin = 0;
            } else if (option.equals("TDFieldOptionTwoThirdsSize")) {
                width = 0;
                weight = 2f / 3f;
                leftMargin = rightMargin = 0;
            } else if (option.equals("TDFieldOptionThirdSize")) {
                width = 0;
                weight = 1f / 3f;
                leftMargin = rightMargin = 0;
            } else if (option.equals("TDFieldOptionLocked")) {

            }

        }
        params.width = width;
        params.weight = weight;
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(params);
        // Adds 8 dp of bottom padding inside the view.
        setPadding(0, 0, 0, Math.round(8f * density));
        applyFonts();
    }

    public static boolean create(BaseActivity activity, ViewGroup container, Field2 field, int index, ScreenCallbacks callbacks) {
        FormTextPairView textPairView = new FormTextPairView(activity, field, callbacks);
        final boolean wasAdded = FieldLayoutBuilder.Companion.addFieldToGroup(activity, container, index, textPairView, field);
        if (container instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
        }
        return wasAdded;
    }

    private void applyFonts() {
        if (titleView != null) {
            FontStyle.setFont(titleView, FontStyles.fieldTitleLabelFont());
        }

        if (textView != null) {

            // Bold is checked before medium header, so a field with both options gets the body
            // font. The header option also shifts the text up 6 dp.
            if (model.params.contains("TDFieldOptionFontHeader")) {
                FontStyle.setFont(textView, FontStyles.fieldHeaderFont());
                float density = getResources().getDisplayMetrics().density;
                int verticalPadding = Math.round(6f * density);
                textView.setPadding(0, -verticalPadding, 0, 0);
            } else if (model.params.contains("TDFieldOptionBold") && !model.params.contains("TDFieldOptionFontPharmacy")) {
                FontStyle.setFont(textView, FontStyles.fieldBodyFont());
            } else if (model.params.contains("TDFieldOptionFontMediumHeader")) {
                FontStyle.setFont(textView, FontStyles.fieldHeaderFont());
            } else {
                FontStyle.setFont(textView, FontStyles.fieldBodyFont());
            }
        }
    }

    @Override
    public void refreshLayout() {
        applyFonts();
    }

    public FormTextLabelTextView getTextView() {
        return textView;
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

    /**
     * Changes the title, not the value, and does nothing when there is no title line.
     */
    public void setText(String text) {
        if (titleView == null) {
            return;
        }
        titleView.setText(text);
    }

    @Override
    public String getFieldValue() {
        // Empty text gives null; otherwise every dollar sign is removed, so "$5" becomes "5".
        if (model.text.isEmpty()) {
            return null;
        } else {
            return model.text.replace("$", "");
        }
    }

    @Override
    public void setFieldValue(Object value) {

    }
}
