/*
 * Fills a doctor detail screen from the selectedData object in its screen data. The JSON is parsed
 * into a provider, and its name, specialty, phone, fax and primary flag are written into the
 * screen's field models before the base binding runs. After binding, the primary checkbox view is
 * disabled, so the flag is shown but can't be changed. The whole screen data object also becomes
 * the data of the screen's action.
 */
package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Provider;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CheckboxGroupView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class DoctorDetailScreen extends BaseScreen
{
    /**
     * Kept as a field because the model is found before the base binding, but its view is used
     * only after it.
     */
    private Field2 primaryCheckbox;
    private JSONObject selectedDoctorData;

    @Override
    public void bindScreen(Screen screen)
    {
        // Without a JSON object here, selectedDoctorData stays null and no field below is changed.
        final Object objScreenData = screen.data.get("screen_data");

        if (objScreenData instanceof JSONObject) {
            final JSONObject jsonScreenData = (JSONObject) objScreenData;

            selectedDoctorData = jsonScreenData.optJSONObject("selectedData");

            final Action action = this.screen.action;

            if (action != null) {
                action.data = jsonScreenData;
            }
        }

        // All field edits happen before super.bindScreen; the checkbox view is read only after
        // that call.
        if (selectedDoctorData != null) {
            final List<Field2> fields = screen.fields;
            final Provider doctor = DoctorsListScreen.parseDoctor(activity, selectedDoctorData);

            final Field2 name = Field2.getFieldByName(fields, "doctor_name");

            if (name != null) {
                name.text = doctor.fullName;
            }

            final Field2 speciality = Field2.getFieldByName(fields, "doctor_specialty");

            if (speciality != null) {
                // An empty specialty shows the localized "None" instead of empty text.
                if (doctor.speciality.isEmpty()) {
                    speciality.text = SdkCore.sessionListener.getLocalizedString("None");
                }
                else {
                    speciality.text = doctor.speciality;
                }
            }

            final Field2 phoneNumber = Field2.getFieldByName(fields, "doctor_phone_button");

            if (phoneNumber != null) {
                // With an extension, the title is the number, a space, "+" and the extension:
                // number N with extension 12 gives "N +12". The action value keeps the number
                // without the extension.
                if (doctor.extensionPhoneNumber.isEmpty()) {
                    phoneNumber.title = doctor.formattedPhoneNumber;
                }
                else {
                    phoneNumber.title = doctor.formattedPhoneNumber + " +" + doctor.extensionPhoneNumber;
                }

                if (phoneNumber.action != null) {
                    phoneNumber.action.value = doctor.formattedPhoneNumber;
                }
            }

            // Both fax fields are gathered, but the loop breaks after the first one that exists.
            // Missing fields are skipped.
            final ArrayList<Field2> fieldsList = new ArrayList<Field2>()
            {{
                add(Field2.getFieldByName(fields, "doctor_fax_button"));
                add(Field2.getFieldByName(fields, "doctor_fax_label"));
            }};

            for (final Field2 faxView : fieldsList) {
                if (faxView == null) {
                    continue;
                }

                if (!doctor.formattedFaxNumber.isEmpty()) {
                    if (doctor.extensionFaxNumber.isEmpty()) {
                        faxView.title = doctor.formattedFaxNumber;
                    }
                    else {
                        faxView.title = doctor.formattedFaxNumber + " +" + doctor.extensionFaxNumber;
                    }
                }
                else {
                    // An empty fax number adds the TDFieldOptionIgnore param instead of setting a
                    // title.
                    faxView.params.add("TDFieldOptionIgnore");
                }

                break;
            }

            primaryCheckbox = Field2.getFieldByName(fields, "makePrimaryCheckbox");

            // Only the first option mirrors isPrimary; a checkbox with no options is left
            // unchanged.
            if (primaryCheckbox != null && primaryCheckbox.options.size() > 0) {
                primaryCheckbox.options.get(0).selected = doctor.isPrimary;
            }
        }

        super.bindScreen(screen);

        // The cast assumes the bound view is a CheckboxGroupView.
        if (primaryCheckbox != null && primaryCheckbox.view != null) {
            final CheckboxGroupView groupView = (CheckboxGroupView) primaryCheckbox.view;
            groupView.getCheckbox().setEnabled(false); // Disable the make primary checkbox
        }
    }
}
