/*
 * Builds a vertical form field with one checkbox row per option, plus an optional title and
 * dividers chosen by strings in field.params, and converts between those rows and the form's
 * value. The constructor adds the title and an optional divider, then calls createOptions, which
 * stores each row both in option.view and in the checkboxes map keyed by option name.
 * getFieldValue and setFieldValue read and write check state through option.view in one of three
 * shapes: a list of checked option texts, an agreement map, or a map of option names to Y/N or
 * YES/NO strings. allChecked, anyChecked and revalidateOptions inspect the rows for validation,
 * and create inserts a new group into a parent layout.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.ColorRes;
import res.DimenRes;

import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import app.screens.ScreenCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckboxGroupView extends LinearLayout implements FieldWidget {

    MainActivity activity;
    ScreenCallbacks formContext;
    private Field2 field;
    private FormTextLabelTextView titleView;
    /**
     * Holds the row created last in createOptions, because each loop pass overwrites it;
     * getCheckbox and the agreement branch of getFieldValue read this one row.
     */
    private FieldOptionView checkbox;
    public static String checkboxContainerTag = "formCheckboxContainer";

    /**
     * Keyed by option name, so two options with the same name leave only the later row here, while
     * option.view still points at each row.
     */
    public Map<String, FieldOptionView> checkboxes = new HashMap<>();

    public CheckboxGroupView(MainActivity activity, Field2 field, ScreenCallbacks formContext) {
        super(activity);

        this.activity = activity;
        this.field = field;
        this.formContext = formContext;

        // Registers this view on the field; the agreement branch of getFieldValue checks
        // field.view with instanceof before reading its checkbox.
        this.field.view = this;

        setOrientation(LinearLayout.VERTICAL);

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title is skipped when it is empty or the hide-title option is set; titleView then
        // stays null, which refreshLayout checks before restyling it.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            titleView = new FormTextLabelTextView(activity);
            titleView.setText(field.title);

            applyTitleFont();

            titleView.setTextColor(ColorHelper.getNamedColor(activity, "darkGray"));
            addView(titleView);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.bottomMargin = getResources().getDimensionPixelSize(DimenRes.titleBottomMargin);
            titleView.setLayoutParams(params);
        }

        // The top divider appears only with the bottom-divider option; its bottom margin uses the
        // item spacing when dividers between items are also on, otherwise the bottom-divider
        // spacing.
        if (field.params.contains("TDFieldOptionHasBottomDivider")) {
            if (field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
                addView(this.createDivider(getResources().getDimensionPixelSize(DimenRes.itemDividerMargin)));
            } else {
                addView(this.createDivider(getResources().getDimensionPixelSize(DimenRes.bottomDividerMargin)));
            }
        }

        // Options are added after the title and divider so their rows sit below them in this
        // vertical layout.
        createOptions();

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Returns whatever addFieldToGroup reports as first; margins are applied right after insertion
     * and again in onAttachedToWindow.
     */
    public static boolean create(MainActivity activity, ViewGroup root, Field2 field, int idx, ScreenCallbacks formContext) {
        CheckboxGroupView v = new CheckboxGroupView(activity, field, formContext);

        boolean isFirst = FieldLayoutBuilder.Companion.addFieldToGroup(activity, root, idx, v, field);

        FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);

        return isFirst;
    }

    /**
     * Makes a full-width line dividerHeight pixels tall that cannot take focus and is hidden from
     * accessibility, so screen readers skip it.
     */
    private View createDivider(int bottomMargin) {
        View v = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.dividerHeight));

        params.bottomMargin = bottomMargin;

        v.setLayoutParams(params);
        v.setBackgroundColor(getResources().getColor(ColorRes.dividerColor));

        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        v.setFocusable(false);

        return v;
    }

    private void applyTitleFont() {
        FontStyle.setFont(titleView, FontStyles.fieldTitleLabelFont());
    }

    /**
     * Returns true for an empty map because the loop never runs; it tests isOptionChecked, while
     * anyChecked tests isChecked.
     */
    public boolean allChecked() {
        for (String key : checkboxes.keySet()) {
            FieldOptionView v = checkboxes.get(key);

            if (!v.isOptionChecked()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void refreshLayout() {
        if (titleView != null) {
            applyTitleFont();
        }

        for (String key : checkboxes.keySet()) {
            FieldOptionView v = checkboxes.get(key);
            v.refresh();
        }
    }

    FieldOptionView createCheckbox(FieldOption option) {
        return new FieldOptionView(this, activity, formContext, option, FieldOptionView.OptionMode.MODE_CHECKBOX);
    }

    /**
     * Clears the error on every option row that shows one; option views that are not
     * FieldOptionView are skipped.
     */
    public void clearSelections(FieldOptionView optionView) {
        for (FieldOption option : field.options) {
            View v = option.view;

            if (v instanceof FieldOptionView) {
                FieldOptionView op = (FieldOptionView) v;

                if (op.hasError()) {
                    op.clearError();
                }
            }
        }
    }

    @Override
    public void clearValue() {

    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(DimenRes.fieldBottomMargin);
    }

    public FieldOptionView getCheckbox() {
        return checkbox;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    /**
     * The params checks run in order: return-array wins over agreement, and the agreement branch
     * falls through to the per-option map when field.view is not this type or the action or its
     * data is null.
     */
    @Override
    public Object getFieldValue() {
        Map<String, Object> value = new HashMap<>();

        if (field.params.contains("TDFieldOptionReturnArray")) {
            // Example: options A, B and C with only A and C checked give the list [A.text,
            // C.text], in option order.
            List<String> options = new ArrayList<>();

            for (FieldOption option : field.options) {
                View v = option.view;
                if (v instanceof FieldOptionView) {
                    FieldOptionView optionView = ((FieldOptionView) v);
                    if (optionView.isChecked()) {
                        options.add(option.text);
                    }
                }
            }

            return options;
        } else if (field.params.contains("TDFieldOptionIsAgreement")) {
            if (field.view instanceof CheckboxGroupView) {
                if (field.action != null && field.action.data != null) {
                    Map<String, Object> params = new HashMap<>();

                    // optInt yields 0 when agreement_id is absent, and the id is stored as a
                    // string; accepted comes from the last-created row, so the agreement shape
                    // reads only one option.
                    params.put("agreement_id", "" + (field.action.data.optInt("agreement_id")));
                    params.put("accepted", ((CheckboxGroupView) field.view).checkbox.isChecked());

                    Map<String, Object> outer = new HashMap<>();
                    outer.put(field.name, params);
                    return outer;
                }
            }
        }

        // Default shape: each option name maps to a flag, N or Y normally, NO or YES with the
        // full-bool option; for example, news checked and sms unchecked give {news=Y, sms=N}.
        for (FieldOption o : field.options) {
            String v = "N";

            if (field.params.contains("TDFieldOptionReturnFullBool")) {
                v = "NO";
            }

            FieldOptionView checkbox = (FieldOptionView) o.view;

            if (checkbox.isChecked()) {
                v = "Y";

                if (field.params.contains("TDFieldOptionReturnFullBool")) {
                    v = "YES";
                }
            }
            value.put(o.name, v);
        }

        return value;
    }

    /**
     * Returns false when there are no rows; stops at the first checked one.
     */
    public boolean anyChecked() {
        for (String key : checkboxes.keySet()) {
            FieldOptionView v = checkboxes.get(key);

            if (v.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by option name, so every option with that name is set, not just the first.
     */
    public void setOptionChecked(boolean checked, String name) {
        for (FieldOption option : field.options) {
            if (option.name.equals(name)) {
                View v = option.view;

                if (v instanceof FieldOptionView) {
                    ((FieldOptionView) v).setChecked(checked);
                }
            }
        }
    }

    /**
     * Shows an error on each unchecked row and leaves checked rows as they are; errors already
     * shown are not cleared here.
     */
    public void revalidateOptions() {
        for (FieldOption option : field.options) {
            FieldOptionView optionView = ((FieldOptionView) option.view);

            if (!optionView.isOptionChecked()) {
                optionView.showError();
            }
        }
    }

    /**
     * Each row is followed by its own divider when item dividers are on, so the last option also
     * gets a divider below it.
     */
    void createOptions() {
        for (FieldOption option : field.options) {
            checkbox = createCheckbox(option);

            addView(checkbox);

            option.view = checkbox;

            checkboxes.put(option.name, checkbox);

            checkbox.updateAccessibility();

            setFieldOptionItemSeparator(option);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Margins are applied again once the view is attached to a window.
        FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
    }

    @Override
    public void setFieldValue(Object value) {
        // Accepts only a HashMap, so any other value changes nothing. A String entry checks its
        // option only when it equals Y, or YES with the full-bool option; a nested map, as in the
        // agreement shape, is read through its Boolean accepted entry; any other entry unchecks.
        // Keys matching no option are ignored, and options missing from the map keep their state.
        if (value instanceof HashMap) {
            HashMap<String, Object> values = (HashMap<String, Object>) value;

            for (Object key : values.keySet()) {
                if (key instanceof String) {
                    String name = (String) key;
                    Object v = values.get(name);

                    boolean checked = false;

                    if (v instanceof String) {
                        checked = v.equals(field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y");
                    } else if (v instanceof HashMap) {
                        Object accepted = ((HashMap<String, Object>) v).get("accepted");

                        if (accepted instanceof Boolean) {
                            checked = ((boolean) accepted);
                        }
                    }

                    setOptionChecked(checked, name);
                }
            }
        }
    }

    /**
     * Reads the params from the option's own field rather than from this view's field.
     */
    protected void setFieldOptionItemSeparator(FieldOption option) {
        Field2 field = option.field;

        if (field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            this.addView(this.createDivider(getResources().getDimensionPixelSize(DimenRes.itemDividerMargin)));
        }
    }

}
