/*
 * Collects one treatment's details in a modal form and passes them to the page that opened it.
 * bindScreen gives each switch cell a single "Y" option, binds the views and wires the footer add
 * button to saveTreatment. When savedValues holds an earlier entry, bindScreen also writes those
 * values back into the views and relabels the button. saveTreatment validates the form, gathers
 * each FieldWidget's value by field name, hands the map to a DermAddTreatmentPage modal delegate
 * and closes the modal.
 */
package app.screens;

import app.base.BaseScreen;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.SwitchCell;

import java.util.HashMap;

import app.ui.FieldWidget;

public final class TreatmentScreen extends BaseScreen {

    private Field2 addButtonField;
    /**
     * Values of a treatment being edited, keyed by field name; a non-empty map puts the form in
     * edit mode, and it is cleared after saving.
     */
    public HashMap<String, String> savedValues;

    @Override
    public void bindScreen(Screen act)
    {
        // Give every switch cell a "Y" option
        for (Field2 field : act.fields)
        {
            if (field.type.equals("cellWithSwitch"))
            {
                field.text = "Y";
                FieldOption opt = new FieldOption();
                opt.field = field;
                opt.name = "Y";
                opt.value = "Y";
                opt.text = "Y";
                field.options.add(opt);
            }
        }

        super.bindScreen(act);

        // The add button is looked up among the footer fields, not the main fields.
        addButtonField = Field2.getFieldByName(act.footerFields, "addButton");
        if (addButtonField != null)
            addButtonField.setOnActionListener(new OnActionListener() {
                @Override
                public void onAction(Field2 field) {
                    saveTreatment();
                }
            });

        // Restoring happens after the base bind because it writes into the views that the bind
        // created.
        if (savedValues != null && savedValues.size() > 0)
        {
            //Update data from fields
            for (Field2 field : act.fields)
            {
                if (savedValues.containsKey(field.name))
                {
                    if (field.view instanceof FormFieldView2)
                    {
                        FormFieldView2 fieldView = (FormFieldView2) field.view;
                        fieldView.setTextValue(savedValues.get(field.name));
                    }
                    else if (field.view instanceof SwitchCell)
                    {
                        // Both "YES" and "Y" turn the switch on; any other stored value turns it
                        // off.
                        if (savedValues.get(field.name).equals("YES") || savedValues.get(field.name).equals("Y"))
                            ((SwitchCell)field.view).setChecked(true);
                        else
                            ((SwitchCell)field.view).setChecked(false);
                    }
                }
            }

            //Update button text
            if (addButtonField != null)
                addButtonField.title = SdkCore.sessionListener.getLocalizedString("Save Treatment");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////


    public void saveTreatment()
    {
        if (addButtonField != null)
        {
            // A non-null message means validation failed; it is shown as an alert and nothing is
            // saved.
            String validationMessage = validateForm(addButtonField);
            if (validationMessage != null)
            {
                activity.showAlert(validationMessage);
                return;
            }
        }

        //Fill data from fields
        HashMap<String, String> params = new HashMap<>();
        for (Field2 field : screen.fields)
        {
            if (field.view instanceof FieldWidget)
            {
                FieldWidget fieldView = (FieldWidget)field.view;
                // Null values are left out of the map; other values are cast to String.
                if (fieldView.getFieldValue() != null)
                {
                    params.put(field.name, (String)fieldView.getFieldValue());
                }
            }
        }

        //Add/Update treatment
        if (screen.modalDelegate != null && screen.modalDelegate instanceof DermAddTreatmentPage)
        {
            ((DermAddTreatmentPage)screen.modalDelegate).buildTreatmentField(params);
        }

        activity.navigator.dismissModalAnimated(true);

        // Cleared after dismissal so a later bind without new values skips the edit restore.
        if (savedValues != null)
            savedValues.clear();
    }

}
