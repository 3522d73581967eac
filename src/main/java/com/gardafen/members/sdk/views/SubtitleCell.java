/*
 * Builds a form row that shows a field's upper-cased title with its text beneath it, plus an icon
 * on the right while the field is active, and lets the user switch it between the options named
 * "Y" and "N" through a dialog. The active flag is read from the field's options at construction.
 * It drives the label alpha, the icon, whether the row can be edited, and which radio button the
 * dialog starts on. selectYes and selectNo are the only paths that change the flag after
 * construction. They redraw the row, rewrite the options' selected flags and refresh the
 * accessibility helper, which receives the selected option's text.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.AssetRes;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;

import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;

import com.gardafen.members.sdk.data.FontStyle;

import accessibility.ChoiceAccessibility;

public final class SubtitleCell extends BaseFieldView {
    public static String cellTypeName = "cellWithSubtitle";
    private ImageView iconView;
    private boolean active = true;
    private final ChoiceAccessibility choiceHelper;

    /**
     * A selected option whose value is "N" starts the row inactive. The icon view must exist
     * before updateIcon runs, and choiceHelper is created last, which is why setActive checks it
     * for null.
     */
    public SubtitleCell(final MainActivity activity, final Field2 field) {
        super(activity, field);
        for (FieldOption o : field.options) {
            if(o.value.equals("N") && o.selected) {
                setActive(false);
            }
        }

        applyMargins();
        addLabel();
        updateTitle();

        iconView = new ImageView(activity);

        final int iconSize = getResources().getDimensionPixelSize(ColorRes2.cellIconSize);
        final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // The right margin equals the icon's size, so the icon sits one icon-width in from the
        // row's right edge.
        iconParams.rightMargin = iconSize;
        iconParams.addRule(CENTER_VERTICAL);
        iconParams.addRule(ALIGN_PARENT_RIGHT);
        iconView.setLayoutParams(iconParams);
        addView(iconView);
        updateIcon();

        addTopDivider();
        addBottomDivider();

        setOnClickListener(view -> {
            onCellClick(view);
        });

        choiceHelper = new ChoiceAccessibility(this, labelView, canEdit());
        choiceHelper.setSelectedOption(getCurrentSelectedOption());

        ViewCompat.setAccessibilityDelegate(this, choiceHelper);
    }

    private void updateTitle() {
        if(labelView == null) {
            return;
        }

        // The span covers the whole upper-cased title, so a title such as "Penicillin" with text
        // "Rash" renders as "PENICILLIN", a newline and then "Rash", each part with its own
        // typeface.
        final SpannableStringBuilder title = new SpannableStringBuilder(field.title.toUpperCase());
        title.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().getTypeface()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(!field.text.isEmpty()) {
            final int start = title.length();
            String text = "\n" + field.text;
            // With an empty title, start is 0 and the leading newline is dropped, so the text is
            // not pushed down to a second line.
            if (start == 0) {
                text = text.replace("\n", "");
            }

            title.append(text);
            title.setSpan(new CustomTypefaceSpan(FontStyles.formCellSubtitleFont().getTypeface()), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // fixed row height without a title, otherwise wrap the text
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            if (field.title.isEmpty()) {
                // For example, a density of 2 gives a fixed height of 80 pixels for rows that show
                // only text.
                params.height = Math.round(density * 40);
            }
            else {
                params.height = LayoutParams.WRAP_CONTENT;
            }
        }

        // The label is dimmed to half opacity whenever the field is inactive or has no title;
        // updateIcon applies the same condition.
        if(active && (!field.title.isEmpty())) {
            labelView.setAlpha(1.0f);
        } else {
            labelView.setAlpha(0.5f);
        }

        FontStyle.setFont(labelView, FontStyles.formCellSubtitleFont());
        labelView.setText(title);
    }

    /**
     * Falls back to the localized "Unknown status" when nothing is selected; if several options
     * are selected, the last one wins.
     */
    private String getCurrentSelectedOption() {
        String selectedText = SdkCore.sessionListener.getLocalizedString("Unknown status");
        for (FieldOption o : field.options) {
            if(o.selected) {
                selectedText = o.text;
            }
        }

        return selectedText;
    }

    private void selectYes() {
        active = true;
        updateTitle();
        updateIcon();

        activity.dismissDialog();

        // Flags are matched by option name, while the constructor reads the option's value, so
        // both must agree for the state to survive a rebuild.
        for (FieldOption o : field.options) {
            if(o.name.equals("Y")) {
                o.selected = true;
            }
            if(o.name.equals("N")) {
                o.selected = false;
            }
        }
        choiceHelper.setSelectedOption(getCurrentSelectedOption());
    }

    public static boolean create(MainActivity activity, ViewGroup placeholder, final Field2 field, int pos) {
        final SubtitleCell cellView = new SubtitleCell(activity, field);

        FieldLayoutBuilder.Companion.addFieldView(cellView, placeholder, pos);

        // Extra margins are applied only when the row is placed directly into a ConstraintLayout.
        // The method returns true in every case.
        if(placeholder instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
        }

        return true;
    }

    private void showOptionDialog() {
        // Rows without a title never open the dialog, and neither do rows missing either option
        // text.
        if(field.title.isEmpty()) {
            return;
        }

        String optionYesText = "";
        String optionNoText = "";

        // Every option not named "Y" overwrites the No text, so with several such options the last
        // one supplies the label.
        for (FieldOption o : field.options) {
            if(o.name.equals("Y")) {
                optionYesText = o.text;
            } else {
                optionNoText = o.text;
            }
        }

        if(optionYesText.isEmpty() || optionNoText.isEmpty()) {
            return;
        }

        final Dialog dialog = activity.createDialog();
        dialog.show();

        final TextView messageTextView = dialog.findViewById(AssetRes.dialogMessage);

        messageTextView.setText(getDialogMessage());

        TextView titleTextView = dialog.findViewById(AssetRes.dialogTitle);

        // When the field is neither an allergy nor a medicine, the label is null and the title
        // view's visibility is left as the dialog layout has it.
        final String dialogLabelText = getUpdateLabel();
        if(titleTextView != null && dialogLabelText != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(dialogLabelText);
            ViewCompat.setAccessibilityDelegate(titleTextView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Marks the dialog title as a heading so screen readers can jump to it.
                    info.setHeading(true);
                }
            });
        }

        final TextView okTextView = dialog.findViewById(AssetRes.dialogOkButton);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        final RadioGroup flRadioHolder = dialog.findViewById(AssetRes.dialogOptionsGroup);
        String optionYes = optionYesText;
        String optionNo = optionNoText;
        // The No button is added to the group before the Yes button, so it appears first.
        final RadioButton flRadioButtonNo = SdkUtils.createRadioButton(activity);
        flRadioButtonNo.setText(optionNo);
        flRadioButtonNo.setTextColor(getResources().getColor(ColorRes.optionNoText));
        flRadioHolder.addView(flRadioButtonNo);

        final RadioButton flRadioButtonYes = SdkUtils.createRadioButton(activity);
        flRadioButtonYes.setText(optionYes);
        flRadioButtonYes.setTextColor(getResources().getColor(ColorRes.optionYesText));
        flRadioHolder.addView(flRadioButtonYes);

        // Without a screen reader, tapping a button applies the choice at once. With one, checking
        // a button only reveals the confirm button, and the choice is applied when that button is
        // pressed.
        if(!SdkCore.isScreenReaderEnabled()) {
            // Tapping the No button goes through onOptionYesClick, which calls selectNo; the Yes
            // button reaches selectYes through onOptionNoClick.
            flRadioButtonNo.setOnClickListener(view -> onOptionYesClick(view));
            flRadioButtonYes.setOnClickListener(view -> onOptionNoClick(view));
        } else {
            TextView reasonTextView = dialog.findViewById(AssetRes.dialogConfirmButton);
            flRadioHolder.setOnCheckedChangeListener((group, checkedId) -> {
                updateVisibility(reasonTextView, group, checkedId);
            });
            reasonTextView.setOnClickListener(view -> {
                onYesToggle(flRadioButtonNo, view);
            });
        }

        // This runs after the listeners are attached. In screen-reader mode the check fires the
        // group listener, so the confirm button is visible from the start.
        if(active) {
            flRadioButtonYes.setChecked(true);
        } else {
            flRadioButtonNo.setChecked(true);
        }
    }

    private String getUpdateLabel() {
        if(field.params.contains("TDFieldOptionIsAllergy")) {
            return SdkCore.sessionListener.getLocalizedString("Update Allergy");
        } else if(field.params.contains("TDFieldOptionIsMedicine")) {
            return SdkCore.sessionListener.getLocalizedString("Update Medication");
        }

        return null;
    }

    private String getDialogMessage() {
        String dialogMessage;
        // For allergies the message is the title, then "Reaction: " followed by the text.
        if(field.params.contains("TDFieldOptionIsAllergy")) {
            dialogMessage = field.title + "\n" + SdkCore.sessionListener.getLocalizedString("Reaction") + ": " + field.text;
        } else {
            // For example, "10 mg, twice daily" gives Quantity "10 mg" and Frequency "twice
            // daily", and any further parts are ignored. Text without ", " leaves the message
            // empty.
            String[] descriptionParts = field.text.split(", ");
            if(descriptionParts.length > 1) {
                dialogMessage = field.title + "\n" + SdkCore.sessionListener.getLocalizedString("Quantity") + ": " + descriptionParts[0] + "\n" + SdkCore.sessionListener.getLocalizedString("Frequency") + ": " + descriptionParts[1];
            } else {
                dialogMessage = "";
            }
        }

        return dialogMessage;
    }

    private boolean canEdit() {
        // An inactive medicine field cannot be edited, so once a medicine is set to No its row no
        // longer opens the dialog.
        return active || !field.params.contains("TDFieldOptionIsMedicine");
    }

    private void setActive(boolean value) {
        active = value;
        // Called from the constructor before choiceHelper is assigned, when the field still reads
        // null.
        if(choiceHelper != null) {
            choiceHelper.setEditable(canEdit());
        }
    }

    private static void updateVisibility(TextView textView, RadioGroup radioGroup, int buttonId) {
        // -1 is the RadioGroup id reported when the check is cleared, which hides the confirm
        // button again.
        if (buttonId != -1) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void onYesToggle(RadioButton buttonNo, View v) {
        if(buttonNo.isChecked()) {
            selectNo();
        } else {
            selectYes();
        }
        // selectYes and selectNo have already dismissed the dialog, so this is a second dismiss
        // call.
        activity.dismissDialog();
    }

    private void onOptionYesClick(View view) {
        selectNo();
    }

    private void onOptionNoClick(View view) {
        selectYes();
    }

    // actions
    private void onCellClick(final View v) {
        if (!canEdit()) {
            return;
        }

        showOptionDialog();
    }

    private void selectNo() {
        setActive(false);
        updateTitle();
        updateIcon();

        activity.dismissDialog();

        for (FieldOption o : field.options) {
            if(o.name.equals("Y")) {
                o.selected = false;
            }
            if(o.name.equals("N")) {
                o.selected = true;
            }
        }
        choiceHelper.setSelectedOption(getCurrentSelectedOption());
    }

    private void updateIcon() {
        if(active && (!field.title.isEmpty())) {
            iconView.setImageResource(DrawableIds.cellActiveIcon);
        } else {
            iconView.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public Object getFieldValue() {
        // A treatment field with an action reports the action's data instead of an option value.
        if (field.params.contains("TDFieldOptionIsTreatment")) {
            if (field.action != null) {
                return field.action.data;
            }
        }

        for (FieldOption option : field.options) {
            if (option.selected) {
                return option.value;
            }
        }

        // Returns "Y" when no option is selected.
        return "Y";
    }

    @Override
    public void clearValue() {

    }

    @Override
    public void setFieldValue(Object value) {
    }
}
