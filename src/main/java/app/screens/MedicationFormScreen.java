/*
 * Saves a medication entry. The add button triggers validation, then reads dosage, frequency, a
 * comment and the active switch from named views. The product name, code and code type come from
 * the screen data. These go to the screen's delegate when it implements the medication selection
 * listener, and the screen then pops back to the medical history screen after a short delay.
 */
package app.screens;

import android.view.View;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.SwitchCell;

import org.json.JSONObject;

public final class MedicationFormScreen extends BaseScreen
{
    /**
     * Invalid input shows the validation message and stops before any delegate call or navigation.
     */
    private void saveMedication()
    {
        SdkUtils.hideKeyboard(activity);

        String errorMessage = validateForm(null);

        if (errorMessage != null) {
            activity.showAlert(errorMessage);
            return;
        }

        final String dosage;
        final String name;
        final String code;
        final String codeType;
        final String comment;
        final String frequency;

        // Each text value is the view's current text, or "" when the view is absent or not a form
        // field.
        final View dosageView = views.get("medication_dosage");

        if (dosageView != null && dosageView instanceof FormFieldView2) {
            final FormFieldView2 formFieldView2 = (FormFieldView2) dosageView;
            dosage = formFieldView2.currentText;
        }
        else {
            dosage = "";
        }

        final View frequencyView = views.get("medication_frequency");

        if (frequencyView != null && frequencyView instanceof FormFieldView2) {
            final FormFieldView2 formFieldView2 = (FormFieldView2) frequencyView;
            frequency = formFieldView2.currentText;
        }
        else {
            frequency = "";
        }

        // comment is read from the frequency view through getFieldValue rather than currentText,
        // and is "" when that view is not a form field.
        comment = frequencyView instanceof FormFieldView2 ? ((FormFieldView2) frequencyView).getFieldValue() : "";

        final View statusView = views.get("statusQuestion");

        boolean isActive = false;

        if (statusView != null && statusView instanceof SwitchCell) {
            final SwitchCell switchCell = (SwitchCell) statusView;
            isActive = switchCell.isSwitchOn();
        }

        // Name, code and code type come only from screen_data. Without a JSON object all three are
        // "", and optString gives "" for any missing key.
        final Object objScreenData = screen.data.get("screen_data");

        if (objScreenData != null && objScreenData instanceof JSONObject) {
            final JSONObject jsonScreenData = (JSONObject) objScreenData;

            final String product = jsonScreenData.optString("name");

            name = product;
            code = jsonScreenData.optString("code");
            codeType = jsonScreenData.optString("code_type");
        }
        else {
            name = "";
            code = "";
            codeType = "";
        }

        // Populate selected medication on the screen delegate
        final Object delegate = screen.delegate;

        if (delegate != null && delegate instanceof MedicationAllergyScreen.MedicationSelectionListener) {
            final MedicationAllergyScreen.MedicationSelectionListener listener = (MedicationAllergyScreen.MedicationSelectionListener) delegate;
            listener.onMedicationSelected(name, code, codeType, dosage, comment, frequency, isActive);
        }

        // Wait and navigate
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the delegate has been told, on the activity's handler.
                navigator.popScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }

    @Override
    public void bindScreen(final Screen screen)
    {
        // Views are looked up by name only after the base binding.
        super.bindScreen(screen);

        final View saveButtonView = views.get("addButton");

        if (saveButtonView != null) {
            saveButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view)
                {
                    saveMedication();
                }
            });
        }
    }
}
