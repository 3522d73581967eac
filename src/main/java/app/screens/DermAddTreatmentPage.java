/*
 * Shows treatment entries as subtitle cells placed after the "add_treatment_link" label, and lets
 * the user remove or edit each one. buildTreatmentField turns a map of treatment details into a
 * Field2 and parks it, with the field it should follow, in pendingAddFields. The entry is only
 * inserted later, by addTreatmentFromMap, which runs while bindScreen restores saved values and
 * after each app event. The Edit option stores the tapped field in selectedTreatmentField and
 * opens a modal with this page as its delegate, so the next built field takes the edited entry's
 * place. treatmentCount and a search for treatment widgets decide when the empty-history
 * placeholder is put back.
 */
package app.screens;

import app.api.FlowData;
import app.base.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.res.AssetRes;
import app.ui.FieldWidget;

import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormLabelView;
import com.gardafen.members.sdk.views.SubtitleCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class DermAddTreatmentPage extends BaseScreen {
    private FormLabelView treatmentLinkView;
    /**
     * Set by the Edit option and read by buildTreatmentField to replace that entry in place;
     * cleared after a replacement or once a pending entry is inserted in onAppEvent.
     */
    private Field2 selectedTreatmentField;
    /**
     * Goes up once per built entry and down once per removal; below 1, with no treatment widget
     * left, removal restores the placeholder.
     */
    private int treatmentCount = 0;
    /**
     * Holds at most the keys "add" (the new field) and "after" (the field to insert behind); each
     * buildTreatmentField call replaces the whole map.
     */
    private HashMap<String,Field2> pendingAddFields;
    /**
     * Copy of the placeholder field taken before it is removed, reused when the screen's field
     * list no longer has one.
     */
    private Field2 emptyTreatmentField;
    /**
     * Passed to the edit modal as its delegate so results come back to this page.
     */
    private DermAddTreatmentPage ownerPage;
    /**
     * When non-null, a removed treatment's name is taken out of this list.
     */
    private ArrayList<String> removedTreatmentNames;

    public String getCancelText() {
        return hostActivity.getString(android.R.string.cancel);
    }

    public String getEditText() {
        return SdkCore.sessionListener.getLocalizedString("Edit Treatment");
    }

    public String getRemoveText() {
        return SdkCore.sessionListener.getLocalizedString("Remove Treatment");
    }

    @Override
    public void bindScreen(Screen screen) {
        // Set before super.bindScreen so the delegate exists before anything the base binding
        // triggers.
        this.ownerPage = this;
        super.bindScreen(screen);
        // Only a FormLabelView link is kept; every later anchor lookup goes through it.
        Field2 field = Field2.getFieldByName(screen.fields, "add_treatment_link");

        if (field != null && field.view instanceof FormLabelView)
            this.treatmentLinkView = (FormLabelView) field.view;

        // Each saved JSONObject whose first key contains "_TREAT." is rebuilt as an entry.
        HashMap<String, Object> savedValues = navigator.savedFieldValues.get(this.screen.name);

        if (savedValues != null) {
            for (String key : savedValues.keySet()) {
                Object object = savedValues.get(key);

                if (object instanceof JSONObject) {
                    JSONObject treatment = (JSONObject) object;
                    String firstKey = treatment.keys().next();

                    if (firstKey != null && firstKey.contains("_TREAT.")) {
                        try {
                            buildTreatmentField(JsonUtils.toMap(treatment));

                            // Inserted at once rather than on the next event, since the next
                            // buildTreatmentField call would overwrite the pending map and lose
                            // this entry.
                            if (this.pendingAddFields != null && !this.pendingAddFields.isEmpty()) {
                                addTreatmentFromMap(this.pendingAddFields);
                                this.pendingAddFields.clear();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }

        screen.delegate = this;
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> results) {
        super.onAppEvent(event, results);
        // Pending entries are inserted only after the base class has handled the event, and the
        // edit selection is dropped with them.
        if (this.pendingAddFields != null && !this.pendingAddFields.isEmpty()) {
            addTreatmentFromMap(this.pendingAddFields);
            this.pendingAddFields.clear();

            if (this.selectedTreatmentField != null)
                this.selectedTreatmentField = null;
        }
    }

    private void addTreatmentFromMap(HashMap<String,Field2> fieldMap) {
        // Both keys must be present; otherwise nothing is inserted and the map is left for the
        // caller to clear.
        if (fieldMap.containsKey("add") && fieldMap.containsKey("after")) {

            final Field2 fieldToAdd = fieldMap.get("add");
            final Field2 anchorViewField = fieldMap.get("after");

            if (fieldToAdd != null) {
                // Inserts just after the anchor's view: anchor at child 2 gives index 3. An anchor
                // missing from the layout gives -1 + 1 = 0, the top.
                addFieldView(contentLayout, contentLayout.indexOfChild(anchorViewField.view) + 1, fieldToAdd);
                // Only a SubtitleCell gets the tap handler that opens the remove/edit dialog.
                if (views.get(fieldToAdd.name) instanceof SubtitleCell) {
                    final SubtitleCell treatmentCell = (SubtitleCell)views.get(fieldToAdd.name);
                    treatmentCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOptionsDialog(treatmentCell);
                        }
                    });
                }
            }
        }
    }

    private void removeTreatmentField(String field) {
        // The counter drops before the view goes, so the remove handler's check below sees the new
        // count.
        this.treatmentCount--;
        removeField(field);
    }

    private void showOptionsDialog(final SubtitleCell subtitleCell) {
        if (subtitleCell == null)
            return;

        String title = subtitleCell.getField().title;

        // A non-empty title is put on its own line under a leading newline; an empty one stays
        // empty.
        title = !title.isEmpty() ? "\n" + title : title;

        Dialog dialog = this.activity.createDialog();
        // The title, button and group lookups all run after show().
        dialog.show();

        ((TextView)dialog.findViewById(AssetRes.dialogTitle)).setText(title);

        TextView cancelBtn = (TextView)dialog.findViewById(AssetRes.dialogCancelButton);
        cancelBtn.setText(getCancelText());
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(AssetRes.dialogOptionsGroup);

        RadioButton removeTreatmentButton = SdkUtils.createRadioButton(this.activity);
        removeTreatmentButton.setText(getRemoveText());
        removeTreatmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry, then scans the remaining widgets for any still marked as a
                // treatment.
                removeTreatmentField(subtitleCell.getField().name);

                boolean foundTreatmentField = false;

                for (Map.Entry field : views.entrySet()) {
                    if (field.getValue() instanceof FieldWidget) {
                        FieldWidget fieldWidget = (FieldWidget) field.getValue();

                        if (fieldWidget.getField().params.contains("TDFieldOptionIsTreatment")) {
                            foundTreatmentField = true;
                            break;
                        }
                    }
                }

                // The placeholder returns right after the link only when no treatment widget
                // remains and the count is below 1. The screen's own field is preferred and the
                // cached copy is the fallback.
                if (!foundTreatmentField && DermAddTreatmentPage.this.treatmentCount < 1) {
                    Field2 field = null;

                    for (Field2 historyField: DermAddTreatmentPage.this.getScreen().fields) {
                        if (historyField.name.equals("empty_treatment_history")) {
                            field = historyField;
                            break;
                        }
                    }

                    if (field != null)
                        addFieldView(contentLayout, contentLayout.indexOfChild(treatmentLinkView.getField().view) + 1, field);
                    else if (emptyTreatmentField != null)
                        addFieldView(contentLayout, contentLayout.indexOfChild(treatmentLinkView.getField().view) + 1, emptyTreatmentField);
                }

                if (DermAddTreatmentPage.this.removedTreatmentNames != null) {
                    try {
                        // The first key ending in '1' holds the treatment name
                        String nameKey = "";
                        // Matches the title key chosen in buildTreatmentField, where a key ending
                        // in '1' becomes the title.
                        Iterator keys = subtitleCell.getField().action.data.keys();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();

                            if (nameKey.isEmpty() && !key.isEmpty() && key.charAt(key.length() - 1) == '1')
                                nameKey = key;
                        }

                        // If no key ends in '1', this lookup throws and the name list is left
                        // unchanged.
                        String treatmentName = subtitleCell.getField().action.data.getString(nameKey);

                        if (DermAddTreatmentPage.this.removedTreatmentNames.contains(treatmentName))
                            DermAddTreatmentPage.this.removedTreatmentNames.remove(treatmentName);
                    } catch (JSONException err) {
                    }
                }

                activity.dismissDialog();
            }
        });
        radioGroup.addView(removeTreatmentButton);

        RadioButton editTreatmentButton = SdkUtils.createRadioButton(this.activity);
        editTreatmentButton.setText(getEditText());
        editTreatmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered before the modal opens so the next buildTreatmentField replaces this
                // entry instead of adding one.
                DermAddTreatmentPage.this.selectedTreatmentField = subtitleCell.getField();

                try {
                    if (DermAddTreatmentPage.this.selectedTreatmentField != null) {
                        HashMap<String, String> hashMap = (HashMap<String, String>) JsonUtils.unwrapJson(subtitleCell.getField().action.data);

                        // The edit screen is the one named by the link's action value; if none is
                        // found, the handler returns before dismissing the dialog.
                        Screen namedScreen = SdkCore.sdkHelper.findByIdentifier(treatmentLinkView.getField().action.value);

                        if (namedScreen == null)
                            return;

                        // The modal gets progress -1 and reports back to this page as its
                        // delegate.
                        namedScreen.progress = -1;
                        namedScreen.modalDelegate = ownerPage;

                        TreatmentEditScreen flowData = new TreatmentEditScreen();
                        // The stored details, unwrapped to a map, are handed to the modal as its
                        // starting values.
                        flowData.treatmentValues = hashMap;
                        flowData.screen = namedScreen;

                        navigator.showModal(flowData, null);
                    }
                } catch (JSONException err) {
                }

                activity.dismissDialog();
            }
        });
        radioGroup.addView(editTreatmentButton);
    }

    @Override
    public FlowData buildFormData() {
        // Drops every saved value keyed by a field name of the "DermAddTreatment" screen before
        // the base class builds the data; other keys stay.
        Screen namedScreen = SdkCore.sdkHelper.findByName("DermAddTreatment");

        if (namedScreen != null && namedScreen.fields != null) {
            for (Field2 field : namedScreen.fields) {
                if (navigator.savedFieldValues.containsKey(namedScreen.name))
                    navigator.savedFieldValues.get(namedScreen.name).remove(field.name);
            }
        }

        return super.buildFormData();
    }

    public void buildTreatmentField(HashMap treatmentDetailsMap) {
        SdkUtils.hideKeyboard(this.activity);

        String title = "";
        String subtitle = "";
        String subtitle2 = "";
        String subtitle3 = "";
        String active = "";

        // Entries are told apart by the last character of their key
        for (String key: (Set<String>) treatmentDetailsMap.keySet()) {
            // Only the key's last character decides its role. "_TREAT.2" becomes the subtitle, and
            // a key ending in '4' or any other unlisted character is ignored. Each value is cast
            // to String.
            char lastChar = key.charAt(key.length() - 1);

            String value = (String) treatmentDetailsMap.get(key);

            switch (lastChar) {
                case '1':
                    title = value;
                    break;
                case '2':
                    subtitle = value;
                    break;
                case '3':
                    subtitle2 = value;
                    break;
                case '5':
                    active = value;
                    break;
                default:
                    break;
            }
        }

        // Only the exact string "YES" counts as active; anything else, including a missing value,
        // marks the entry inactive.
        boolean isActive = active.equals("YES");

        ArrayList<String> params = new ArrayList<>();

        if (!isActive) {
            params.add("TDFieldOptionIsInactive");
        }

        // By default the entry goes right after the link.
        Field2 anchorField = this.treatmentLinkView.getField();

        boolean selectedTreatmentLast = false;

        // A present placeholder means this is the first entry: the placeholder is cached, removed,
        // and the new entry is flagged last.
        if (this.views.containsKey("empty_treatment_history")) {
            if (this.emptyTreatmentField == null) {
                this.emptyTreatmentField = Field2.getFieldByName(this.getScreen().fields, "empty_treatment_history");
            }
            removeField("empty_treatment_history");
            selectedTreatmentLast = true;
        } else if (selectedTreatmentField != null) {
            if (selectedTreatmentField.view != null) {
                ViewParent viewParent = selectedTreatmentField.view.getParent();

                if (viewParent != null && viewParent instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) viewParent;
                    // Anchor on the sibling just before the edited entry so the replacement takes
                    // its place. For example, if the edited view is child 4, the new entry goes
                    // after child 3. A view not found gives -2 and is skipped.
                    int selected_idx = linearLayout.indexOfChild(selectedTreatmentField.view) - 1;

                    if (selected_idx >= 0) {
                        View fieldView = linearLayout.getChildAt(selected_idx);

                        if (fieldView instanceof FieldWidget)
                            anchorField = ((FieldWidget)fieldView).getField();

                        // The edited entry's last flag carries over to its replacement.
                        selectedTreatmentLast = selectedTreatmentField.params.contains("TDFieldOptionIsLast");

                        removeTreatmentField(selectedTreatmentField.name);

                        selectedTreatmentField = null;
                    }
                }
            }
        }

        if (selectedTreatmentLast) {
            params.add("TDFieldOptionIsLast");
        }

        params.add("TDFieldOptionIsTreatment");

        Field2 field = new Field2();

        field.params = params;
        // Name joins the four parts, e.g. title "Cream", subtitle "Daily", subtitle2 "Night",
        // active "YES" give "Cream-Daily-Night-YES". Identical details produce identical names.
        field.name = title + "-" + subtitle + "-" + subtitle2 + "-" + active;
        field.title = title;

        subtitle = (subtitle != null && !subtitle.isEmpty()) ? subtitle : "";
        // Combines the two subtitles: "Daily" and "Night" give "Daily, night". An empty first
        // gives "Night" as is; an empty second keeps "Daily".
        subtitle = (subtitle2 == null || subtitle2.isEmpty()) ? subtitle : (!subtitle.isEmpty()) ? subtitle + ", " + subtitle2.toLowerCase(Locale.ENGLISH) : subtitle2;

        field.text = subtitle;
        field.type = "cellWithSubtitle";

        Action action = new Action();
        try {
            // The full detail map is kept as JSON so the remove and edit options can read it back;
            // if wrapping fails, data stays unset.
            action.data = JsonUtils.wrapJson(treatmentDetailsMap);
        } catch (JSONException err) {
        }
        field.action = action;

        String radioItem;
        boolean isSelected;
        List<FieldOption> fieldOptions = new ArrayList<>();

        // Builds options "Y" then "N", selecting "Y" for an active entry and "N" otherwise.
        for (String entry : new String[]{"Y", "N"}) {
            radioItem = entry;

            isSelected = (isActive && radioItem.equals("Y")) || (!isActive && radioItem.equals("N"));

            FieldOption fieldOption = new FieldOption();
            fieldOption.name = radioItem;
            fieldOption.text = radioItem;
            fieldOption.value = radioItem;
            fieldOption.selected = isSelected;

            fieldOptions.add(fieldOption);
        }

        field.options = fieldOptions;

        // A fresh map replaces any entry not yet inserted; it is consumed by bindScreen or
        // onAppEvent.
        this.pendingAddFields = new HashMap<>();

        this.pendingAddFields.put("add", field);
        this.pendingAddFields.put("after", anchorField);
        this.treatmentCount++;
    }
}
