/*
 * Renders one form field as a labelled row with a check box image on the right, a thin separator
 * beside it, and top and bottom dividers, and keeps the field's option list in step with what the
 * row shows. The field's params choose between two modes. In plain mode a tap flips between the
 * option named "Y" and the other options. In option mode (family history or includes options),
 * checking opens a radio-button dialog and unchecking clears the text. The choice lives in
 * field.text and the options' selected flags: updateLabel redraws the label from field.text,
 * setFieldValue loads a stored value into both, and getFieldValue reads back the first selected
 * option. Taps anywhere on the row are forwarded to the check image's listener, and the row itself
 * is the single accessibility node.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.fieldfactory.FieldLayoutBuilder;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;

import accessibility.CheckAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CheckCellView extends BaseFieldView {
    public static String cellType = "cellWithCheck";
    private View separator;
    /**
     * True when params name the family-history option; it routes the check to the dialog, picks
     * the dialog title template and adds the "Relationship:" line to the label.
     */
    private boolean isFamilyHistory;
    /**
     * True when params name the includes-options option; like family history it routes the check
     * to the dialog, but the label shows the chosen text alone, and getFieldValue also writes the
     * option value under the derived key.
     */
    private boolean includesOptions = false;

    public CheckCellView(MainActivity activity, Field2 field) {
        super(activity, field);

        if(field.params.contains("TDFieldOptionIsFamilyHistory")) {
            isFamilyHistory = true;
        }

        if(field.params.contains("TDFieldOptionIncludesOptions")) {
            includesOptions = true;
        }

        applyMargins();

        arrowView = new CheckBoxImageView(activity);
        // The fixed id lets the separator's ALIGN_LEFT rule below refer to the check image.
        arrowView.setId(Ids.checkView);

        addLabel();

        // With an empty title updateLabel is not run here, so the label keeps whatever addLabel
        // gave it.
        if (!field.title.isEmpty()) {
            updateLabel();

            // In option mode the label gets a do-nothing listener; being clickable, it takes its
            // own taps, so they never reach the row listener that would open the dialog.
            if(isFamilyHistory || includesOptions){
                // the label consumes its own clicks
                labelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // checkSize gives a square box; the separator below reuses the same size as its height.
        int arrowWidthHeight = getResources().getDimensionPixelSize(Dimens.checkSize);

        // configure the arrow image view
        RelativeLayout.LayoutParams arrowViewParams = new RelativeLayout.LayoutParams(arrowWidthHeight, arrowWidthHeight);

        arrowView.setBackgroundResource(Drawables.checkBackground);

        arrowViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // align the arrow to the top of the label text so it does not float lower than the text
        if (labelView != null) {
            // Aligning both top and bottom to the label stretches the box to the label's height,
            // so the square height is overridden whenever the label is taller.
            arrowViewParams.addRule(RelativeLayout.ALIGN_TOP, labelView.getId());
            arrowViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, labelView.getId());

            // Before SdkCore is ready the image carries the label text as its description; the
            // dialog's dismiss handler refreshes it under the same condition.
            if(!SdkCore.isReady) {
                arrowView.setContentDescription(labelView.getText());
            }
        }

        arrowView.setLayoutParams(arrowViewParams);

        arrowView.setColorFilter(Color.BLACK);
        // CENTER draws the check mark unscaled in the middle, so it stays centred when the box
        // stretches to the label's height.
        arrowView.setScaleType(ImageView.ScaleType.CENTER);

        this.addView(arrowView);

        // add the separator view
        separator = new View(activity);

        // The separator is separatorWidth wide and checkSize tall, with its left edge on the check
        // box's left edge; setHighlighted recolours it later.
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(Dimens.separatorWidth), activity.dimenPx(Dimens.checkSize));
        separatorParams.addRule(RelativeLayout.ALIGN_LEFT, arrowView.getId());

        if (labelView != null) {
            separatorParams.addRule(RelativeLayout.ALIGN_TOP, labelView.getId());
            separatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, labelView.getId());
        }

        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(getResources().getColor(Colors.separator));

        this.addView(separator);

        addTopDivider();
        addBottomDivider();

        // update the arrow view to reflect the pre selected value
        for(FieldOption option : field.options) {
            if(option.text.equals(field.text) && option.name.equals("Y")) {
                arrowView.setImageResource(Drawables.checkMark);
                arrowView.setSelected(true);
            }
        }

        // add the click of the arrow view to toggle the state.
        if(isFamilyHistory || includesOptions){
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckClicked();
                }
            });
        }else{
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChecked();
                }
            });
        }
        // Image and label are hidden from accessibility services so that only the row is
        // announced, through the delegate set at the end.
        arrowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        arrowView.setLabelFor(this.getId());
        arrowView.setFocusable(false);
        labelView.setFocusable(false);
        // Tapping anywhere on the row runs the check image's listener, so the row and the image
        // share one code path in each mode.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowView.callOnClick();
            }
        });

        CheckAccessibilityDelegate arrowDelegate = new CheckAccessibilityDelegate(this, labelView, arrowView);
        ViewCompat.setAccessibilityDelegate(this, arrowDelegate);
    }

    /**
     * Builds the cell and inserts it at position in parentView, applying field margins only when
     * the parent is a ConstraintLayout; always returns true.
     */
    static public boolean create(MainActivity activity, ViewGroup parentView, Field2 field, int position) {
        CheckCellView view = new CheckCellView(activity, field);

        FieldLayoutBuilder.Companion fieldsBuilder = FieldLayoutBuilder.Companion;
        fieldsBuilder.addFieldView(view, parentView, position);

        if (parentView instanceof ConstraintLayout) {
            fieldsBuilder.applyFieldMargins(activity, field);
        }

        return true;
    }

    /**
     * Opens the option dialog and fills its RadioGroup with one button per option that has
     * non-empty text; the empty-text option stands for "unchecked" and is used by onCheckClicked
     * instead.
     */
    protected void showOptionsDialog() {
        // open the dialog.
        Dialog dialog = activity.createDialog();
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(Ids.dialogTitle);

        if(isFamilyHistory)
        {
            // Family history fills the localized template with the field title. Includes options
            // uses the placeholder, replacing "%@" with the title lower-cased under English rules,
            // e.g. "Pick %@" with title "Diabetes" becomes "Pick diabetes". With neither mode or
            // no placeholder, the title stays as the dialog set it.
            dialogTitle.setText(SdkCore.sessionListener.getLocalizedString("Who has %s history in your family?",field.title));
        }else if(includesOptions){

            if(field.placeholder != null && !field.placeholder.isEmpty()){
                String placeholder = field.placeholder;
                if(placeholder.contains("%@"))
                    placeholder = placeholder.replace("%@", field.title.toLowerCase(Locale.ENGLISH) );
                dialogTitle.setText(placeholder);
            }

        }

        TextView cancel = (TextView) dialog.findViewById(Ids.dialogCancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        final RadioGroup group = (RadioGroup) dialog.findViewById(Ids.dialogOptions);
        for (final FieldOption option : field.options) {

            if (option.text.equals("")) {
                continue;
            }

            final RadioButton button = SdkUtils.createRadioButton(activity);
            // Buttons show localized text, but a click stores the unlocalized option.text in
            // field.text.
            button.setText(SdkCore.sessionListener.getLocalizedString(option.text));
            button.setTextColor(getResources().getColor(Colors.optionText));

            // set the click to update the underlying list value, the field full of text, and the arrow indicator.
            button.setOnClickListener(new View.OnClickListener() {

                // Choosing an option writes field.text, redraws the label, marks the box checked
                // and makes this option the only selected one before closing the dialog.
                @Override
                public void onClick(View v) {
                    field.text = option.text;
                    updateLabel();

                    button.setChecked(true);
                    arrowView.setImageResource(Drawables.checkMark);
                    arrowView.setSelected(true);

                    for (FieldOption optionInner : field.options) {
                        optionInner.selected = false;
                    }
                    option.selected = true;
                    activity.dismissDialog();
                }
            });
            group.addView(button);

            // The previously selected option starts checked, so reopening the dialog shows the
            // current choice.
            if (option.selected) {
                button.setChecked(true);
            }
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // When a screen reader is on and SdkCore is not ready, the image's description is
                // refreshed with the new label text and two focus events are sent from the image.
                if(!SdkCore.isReady && SdkCore.isScreenReaderEnabled()) {
                    arrowView.setContentDescription(labelView.getText());
                    arrowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    arrowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    /**
     * Plain-mode toggle driven by the image's selected state. Checking selects every option named
     * "Y" and deselects the rest; unchecking does the reverse, so options Y and N end with Y
     * selected after checking and N selected after unchecking. Each branch announces the localized
     * checked or not-checked phrase with the title, and field.text is never changed.
     */
    protected void toggleChecked() {
        if(!arrowView.isSelected()) {
            arrowView.setImageResource(Drawables.checkMark);
            arrowView.setSelected(true);

            for(FieldOption option : field.options) {
                if(option.name.equals("Y")) {
                    option.selected = true;
                }
                else {
                    option.selected = false;
                }
            }

            announceForAccessibility(SdkCore.sessionListener.getLocalizedString("%s checked", field.title));
        }
        else {
            // A transparent colour resource clears the check mark image.
            arrowView.setImageResource(android.R.color.transparent);
            arrowView.setSelected(false);

            for(FieldOption option : field.options) {
                if(option.name.equals("Y")) {
                    option.selected = false;
                }
                else {
                    option.selected = true;
                }
            }

            announceForAccessibility(SdkCore.sessionListener.getLocalizedString("%s not checked", field.title));
        }
    }

    /**
     * In option mode an unchecked box opens the dialog, and nothing changes until an option is
     * picked. A checked box is cleared at once: the text is emptied, the image removed, and every
     * option with empty text becomes selected, which getFieldValue then reports.
     */
    protected void onCheckClicked() {
        if(!arrowView.isSelected()) {
            showOptionsDialog();
        }
        else {
            field.text = "";
            arrowView.setImageResource(android.R.color.transparent);

            arrowView.setSelected(false);

            for(FieldOption option : field.options) {
                if(option.text.equals("")) {
                    option.selected = true;
                }
                else {
                    option.selected = false;
                }
            }
            updateLabel();
        }
    }

    /**
     * Builds the label from the upper-cased title in the body font. When field.text is set, it
     * adds a second line in the light variant; family history wins if both flags are on. For
     * family history the line is "Relationship: " plus the localized text, e.g. title "Asthma" and
     * text "Mother" give "ASTHMA\nRelationship: Mother". Includes options shows the raw text, and
     * plain mode shows only the title.
     */
    protected void updateLabel()
    {
        if (labelView == null) return;


        SpannableStringBuilder word = new SpannableStringBuilder(field.title.toUpperCase());
        word.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().getTypeface()), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(!field.text.isEmpty() && isFamilyHistory){
            int length = word.length();
            String relationshipExt = "\n" + SdkCore.sessionListener.getLocalizedString("Relationship") + ": " + SdkCore.sessionListener.getLocalizedString(field.text);
            word.append(relationshipExt);
            // The light span starts at the old length and covers the appended text, including its
            // newline.
            word.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inLight().getTypeface()), length, length  + relationshipExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(!field.text.isEmpty() && includesOptions){
            int length = word.length();
            String selectedTextExt = "\n" + field.text;
            word.append(selectedTextExt);
            word.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inLight().getTypeface()), length, length  + selectedTextExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        FontStyle.setFont(labelView, FontStyles.formCellSubtitleFont());
        labelView.setText(word);
    }

    /**
     * Accepts only a HashMap and reads the entry under field.name; any other input, a missing
     * entry, or a value that is neither a list nor a string leaves the cell untouched.
     */
    @Override
    public void setFieldValue(Object value) {

        if(!(value instanceof HashMap))
        {
            return;
        }

        HashMap map = (HashMap)value;

        Object newValue = map.get(field.name);

        if(newValue == null)
        {
            return;
        }

        String newText = "";

        if(newValue instanceof ArrayList)
        {
            ArrayList arrayList = (ArrayList<?>)newValue;

            // A list is joined into the bracket form used by option values, e.g. ["a","b"] becomes
            // "[a,b]"; non-string items are skipped.
            newText = "[";

            for(int i =0; i < arrayList.size(); i++)
            {
                Object string = arrayList.get(i);
                if(string instanceof String) {
                    newText = newText + (String) string;
                    if(i != arrayList.size() - 1){
                        newText =  newText + ",";
                    }
                }
            }

            newText = newText + "]";

        }else if(newValue instanceof String) {
            newText = (String)newValue;
        }else{
            return;
        }

        // Only the first option whose value equals the built text is applied; if none matches,
        // nothing changes.
        for(FieldOption option : field.options) {
            if (option.value.equals(newText)){
                // In option mode the matched option's text becomes field.text. In plain mode
                // field.text is kept, so the check state below comes from the text the field
                // already had.
                if(field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory")){
                    field.text = option.text;
                    if(field.params.contains("TDFieldOptionIsFamilyHistory")){
                        updateLabel();
                    }else if(field.params.contains("TDFieldOptionIncludesOptions")){
                        updateLabel();
                    }
                }

                // The box is checked exactly when field.text is non-empty.
                boolean checked = field.text.length() > 0;
                arrowView.setSelected(checked);
                if (checked) {
                    arrowView.setImageResource(Drawables.checkMark);
                    arrowView.setSelected(true);
                } else {
                    arrowView.setImageResource(android.R.color.transparent);
                    arrowView.setSelected(false);
                }

                // Every option whose text equals field.text is marked selected, so options sharing
                // that text are all selected.
                for (FieldOption optionInner : field.options) {
                    if(field.text.equals(optionInner.text)){
                        optionInner.selected = true;
                    }else{
                        optionInner.selected = false;
                    }
                }

                break;
            }
        }
    }

    /**
     * Keeps the separator in the same colour as the dividers when highlighting changes.
     */
    @Override
    protected void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);

        int dividerColor = dividerColor(highlighted);
        this.separator.setBackgroundColor(dividerColor);
    }

    /**
     * Reads only the first selected option, and with none selected the map is empty. The value
     * goes under field.name, and a second key is derived by replacing "_ids" with "s", e.g.
     * "relative_ids" becomes "relatives".
     */
    @Override
    public HashMap<String,Object> getFieldValue() {

        HashMap<String,Object> map = new HashMap<>();

        for(FieldOption option : field.options) {
            if (option.selected) {

                String condition = field.name.replace("_ids","s");

                map.put(field.name,option.value);

                // A bracketed value is split at its first comma into a two-item list that replaces
                // the string, e.g. "[12,34]" gives commaIndex 3 and the list ["12","34"].
                if(option.value.contains("["))
                {
                    ArrayList<String> valueDec = new ArrayList<>();
                    int commaIndex = option.value.indexOf(",");

                    valueDec.add(option.value.substring(1, commaIndex));
                    valueDec.add(option.value.substring(commaIndex + 1, option.value.length() - 1));

                    map.put(field.name,valueDec);
                }

                // Includes options repeats the value, or its split list, under the derived key;
                // other modes store the option's display text there instead.
                if(field.params.contains("TDFieldOptionIncludesOptions")) {

                    map.put(condition, option.value);

                    if(option.value.contains("["))
                    {
                        ArrayList<String> valueDec = new ArrayList<>();
                        int commaIndex = option.value.indexOf(",");

                        valueDec.add(option.value.substring(1, commaIndex));
                        valueDec.add(option.value.substring(commaIndex + 1, option.value.length() - 1));

                        map.put(condition,valueDec);
                    }

                }else {

                    // This case we'll save the actual selected text
                    map.put(condition, option.text);
                }

                break;
            }
        }

        return map;
    }

    @Override
    public void clearValue() {

    }
}
