/*
 * A form screen for adding or editing a treatment, chosen by whether treatmentValues has entries;
 * that choice sets the title. When editing, its single form field is prefilled with the value
 * named by the first field of the screen behind the action. The next button builds a
 * TreatmentScreen from that action's screen, copies the form value into its first field and pushes
 * it.
 */
package app.screens;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.OnActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TreatmentEditScreen extends FormScreen {
    /**
     * Null or empty means a new treatment; otherwise it holds the existing values keyed by field
     * name.
     */
    public HashMap<String, String> treatmentValues;

    @Override
    public void bindScreen(Screen screen) {
        if (treatmentValues != null && treatmentValues.size() > 0) {
            // Set before super.bindScreen so the base binding uses the chosen title.
            screen.title = SdkCore.sessionListener.getLocalizedString("Edit treatment");
        } else {
            screen.title = SdkCore.sessionListener.getLocalizedString("Add new treatment");
        }
        super.bindScreen(screen);

        // Submission goes through this listener; Enter in the form field only hides the keyboard.
        Field2 button = Field2.getFieldByName(screen.footerFields, "nextButton");
        if (button != null) {
            button.setOnActionListener(new OnActionListener() {
                @Override
                public void onAction(Field2 field) {
                    submitTreatment();
                }
            });
        }

        if (formField != null) {
            formField.editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On ACTION_UP only, so Enter acts once, on release. It hides the
                    // keyboard and is consumed only when the screen has an action; otherwise the
                    // key passes on.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && TreatmentEditScreen.this.screen.action != null) {
                        SdkUtils.hideKeyboard(activity);
                        return true;
                    }
                    return false;
                }
            });
        }
        if (treatmentValues != null && treatmentValues.size() > 0) {
            TreatmentScreen panel = null;
            try {
                JSONObject values = JsonUtils.wrapJson(treatmentValues);
                // Loads the action's screen with the values as JSON; if wrapping them fails, it
                // loads again without values. Only the first field's name is used, to pick which
                // value fills the form field.
                panel = (TreatmentScreen) Screen.loadScreenByIdentifier(hostActivity, this.screen.action.value, buildFormData(), fieldsUpdate, values);
            } catch (JSONException e) {
                e.printStackTrace();
                panel = (TreatmentScreen) Screen.loadScreenByIdentifier(hostActivity, this.screen.action.value, buildFormData(), fieldsUpdate, null);
            }
            if (panel != null) {
                Field2 fieldMap = panel.screen.fields.get(0);
                formField.setTextValue(treatmentValues.get(fieldMap.name));
            }
        }
    }

    public void submitTreatment() {
        Field2 button = Field2.getFieldByName(screen.footerFields, "nextButton");
        // A non-null state for the button stops the submission.
        String data = getFieldState(button);
        if (data != null) {
            return;
        }

        final JSONObject values = this.formJson;
        // Nothing is pushed when no screen matches the action identifier.
        final Screen error = SdkCore.sdkHelper.findByIdentifier(this.screen.action.value);
        if (error == null) {
            return;
        }
        Field2 field = error.fields.get(0);
        if (field != null) {
            field.text = formField.getFieldValue();
        }

        TreatmentScreen panel = new TreatmentScreen();
        if (treatmentValues != null && treatmentValues.size() > 0) {
            // This is the same map as treatmentValues, so the edit is written into this screen's
            // values too.
            HashMap<String, String> updatedValues = treatmentValues;
            if (field != null) {
                updatedValues.put(field.name, field.text);
            }
            panel.savedValues = updatedValues;
        }

        panel.screen = error;
        try {
            JsonUtils.toMap(values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The pushed screen gets the same modal delegate as this one.
        panel.screen.modalDelegate = this.screen.modalDelegate;
        navigator.pushScreen(panel, true);
    }

    @Override
    public String getFieldNameAt(int index) {
        // Returns the entry's "name", or "" when the entry cannot be read or has no name.
        JSONObject field = null;
        try {
            field = fieldsArray.get(index);
            return field.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void cancelPendingLoad(String screenId) {
        // A pending or running load is cancelled, allowing interruption, and its progress
        // indicator is hidden before the base class handles the cancel.
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadTask.cancel(true);
            formField.hideProgress();
        }
        super.cancelPendingLoad(screenId);
    }
}
