/*
 * Saves an allergy entry. The add button runs a handler that validates the form and reads the
 * reactant, reaction and active switch from views looked up by name. It passes them to the
 * screen's delegate when that delegate implements the allergy selection listener, then pops back
 * to the medical history screen. The reactant comes either from a picked entry in the screen data,
 * which is flagged standardized, or from the typed field.
 */
package app.screens;

import android.view.View;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.SwitchCell;

import org.json.JSONObject;

public final class AllergyFormScreen extends BaseScreen
{
    /**
     * Validation runs first, so an invalid form shows an alert and neither notifies the delegate
     * nor navigates. Each value falls back to "" when its view is missing or has another type.
     */
    private void saveAllergy()
    {
        SdkUtils.hideKeyboard(activity);

        String errorMessage = validateForm(null);

        if (errorMessage != null) {
            activity.showAlert(errorMessage);
            return;
        }

        final String title;
        final String value;
        final String code;
        final String reaction;
        final boolean isStandardized;

        final View reactantNameView = views.get("allergy_reactantName");

        // A JSON object under screen_data means a standard entry was picked: name and code come
        // from it and title stays "". Without it, the typed text is used and code is "".
        final Object objScreenData = screen.data.get("screen_data");
        if (objScreenData != null && objScreenData instanceof JSONObject) {
            final JSONObject jsonScreenData = (JSONObject) objScreenData;

            isStandardized = true;
            value = jsonScreenData.optString("name");
            code = jsonScreenData.optString("code");
            title = "";
        }
        else {
            if (reactantNameView != null && reactantNameView instanceof FormFieldView2) {
                final FormFieldView2 formFieldView2 = (FormFieldView2) reactantNameView;

                // A typed entry sets title from getFieldValue, so the key below prefers it. A
                // picked entry leaves title "", so the key becomes the picked name.
                isStandardized = false;
                title = formFieldView2.getFieldValue();
                value = formFieldView2.currentText;
                code = "";
            }
            else {
                isStandardized = false;
                value = "";
                code = "";
                title = "";
            }
        }

        final View reactionView = views.get("allergy_reaction");

        if (reactionView != null && reactionView instanceof FormFieldView2) {
            final FormFieldView2 formFieldView2 = (FormFieldView2) reactionView;
            reaction = formFieldView2.currentText;
        }
        else {
            reaction = "";
        }

        final View statusView = views.get("statusQuestion");

        // Stays inactive when no status switch exists.
        boolean isActive = false;

        if (statusView != null && statusView instanceof SwitchCell) {
            final SwitchCell switchCell = (SwitchCell) statusView;
            isActive = switchCell.isSwitchOn();
        }

        // Use the entered text when present, otherwise the selected value
        final String key = title.isEmpty() ? value : title;

        //Populate selected allergy on the screen delegate
        final Object delegate = screen.delegate;

        if (delegate != null && delegate instanceof MedicationAllergyScreen.AllergySelectionListener) {
            final MedicationAllergyScreen.AllergySelectionListener listener = (MedicationAllergyScreen.AllergySelectionListener) delegate;
            listener.onAllergySelected(key, value, code, reaction, isStandardized, isActive);
        }

        //Wait and navigate
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 100 ms later on the activity's handler, so the click handler returns
                // before the screen is popped.
                navigator.popScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }

    @Override
    public void bindScreen(final Screen screen)
    {
        // Runs before the button lookup, which reads views by name.
        super.bindScreen(screen);

        final View saveButtonView = views.get("addButton");

        // Without an addButton view the screen binds, but nothing triggers a save.
        if (saveButtonView != null) {
            saveButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view)
                {
                    saveAllergy();
                }
            });
        }
    }
}
