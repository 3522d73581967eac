/*
 * Lists the member's doctors from screen_data's "doctors" array. parseCells turns each entry into
 * a Provider with parseDoctor, then makes one row per provider showing the full name and a styled
 * sub-label. removeDoctor drops a provider by member_provider_relation_id, rebuilds the rows, and
 * then pops back to this screen after a reload. The call-to-action pushes the "DoctorNew" screen,
 * wrapped in a DelegateActionScreen, with this list as its delegate.
 */
package app.screens;

import app.cells.ListRow;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Provider;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.Specialty;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListScreen extends ResultListScreen {
    ArrayList<Provider> doctors = new ArrayList<>();

    /**
     * Copies name, specialties, work phone and fax, and ids from the "provider" object. It also
     * adds a bold black primary-care line when pcp_flg is "Y". If "provider" is missing, only
     * rawData, the primary flag and the relation id are filled.
     */
    public static Provider parseDoctor(Context context, JSONObject cell) {
        Provider d = new Provider();
        d.rawData = cell;

        JSONObject doctorData = cell.optJSONObject("provider");
        if (doctorData != null) {
            d.firstName = doctorData.optString("first_nm");
            d.lastName = doctorData.optString("last_nm");
            d.fullName = d.firstName + " " + d.lastName;

            StringBuilder sb = new StringBuilder();
            JSONArray pSpecialties = doctorData.optJSONArray("provider_specialties");
            if (pSpecialties != null && pSpecialties.length() > 0) {
                for (int i = 0; i < pSpecialties.length(); i++) {
                    JSONObject spec = pSpecialties.optJSONObject(i);
                    if (spec != null) {
                        Specialty specialty = new Specialty(spec);
                        // Specialty names are joined with a trailing space each, for example
                        // "Cardiology Internal Medicine ".
                        sb.append(specialty.getSpecialtyName()).append(" ");
                        d.specialities.add(specialty);
                        // The id is set only while it still equals -1, so later specialties do not
                        // overwrite it.
                        if (d.primarySpecialityID == -1) {
                            d.primarySpecialityID = specialty.getProviderSpecialtyId();
                        }
                    }
                }
                d.speciality = sb.toString();
            }

            d.subLabel.append(d.speciality);

            JSONArray phoneFaxes = doctorData.optJSONArray("party_phone_faxes");
            if (phoneFaxes != null && phoneFaxes.length() > 0) {
                for (int i = 0; i < phoneFaxes.length(); i++) {
                    JSONObject phoneFax = phoneFaxes.optJSONObject(i);
                    // Each work entry overwrites the phone fields but appends its number to
                    // subLabel on a new line. Work fax numbers are stored but never added to
                    // subLabel.
                    if (phoneFax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK")) {
                        d.formattedPhoneNumber = phoneFax.optString("formatted_phone_number");
                        d.extensionPhoneNumber = phoneFax.optString("extension");
                        d.phoneNumberID = phoneFax.optString("party_phone_fax_id");
                        if (!d.subLabel.toString().isEmpty()) d.subLabel.append("\n");
                        d.subLabel.append(d.formattedPhoneNumber);
                    }
                    else if (phoneFax.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX")) {
                        d.formattedFaxNumber = phoneFax.optString("formatted_phone_number");
                        d.extensionFaxNumber = phoneFax.optString("extension");
                        d.faxNumberID = phoneFax.optString("party_phone_fax_id");
                    }
                }
            }

            d.providerId = doctorData.optInt("provider_id");
        }

        if (cell.optString("pcp_flg").equals("Y")) {
            d.isPrimary = true;
            // The span starts before the appended newline, so it covers the newline and the label
            // text.
            int labelStartIndex = d.subLabel.length();
            String labelText = SdkUtils.usesProviderTerminology(context) ?
                    SdkCore.sessionListener.getLocalizedString("Primary Care Provider") :
                    SdkCore.sessionListener.getLocalizedString("Primary Care Physician");
            d.subLabel.append("\n").append(labelText);
            d.subLabel.setSpan( new ForegroundColorSpan(Color.BLACK), labelStartIndex, d.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            d.subLabel.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), labelStartIndex, d.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // optInt gives 0 when the id is missing. removeDoctor matches providers by this value.
        d.memberProviderRelationId = cell.optInt("member_provider_relation_id");

        return d;
    }

    private void reloadScreen() {
        activity.navigator.popScreen(true, false, screen.name);
    }

    /**
     * Always empties the list first. A null array leaves it empty, and non-object entries are
     * skipped.
     */
    private void loadDoctors(JSONArray doctorsArray) {
        doctors.clear();

        if (doctorsArray == null) {
            return;
        }

        for (int i = 0; i < doctorsArray.length(); i++) {
            JSONObject provider = doctorsArray.optJSONObject(i);
            if (provider != null) {
                doctors.add(parseDoctor(activity, provider));
            }
        }
    }

    @Override
    public void parseCells() {
        loadDoctors(listData);

        cells.clear();
        ListRow newRow;
        for (Provider doctor : doctors) {
            newRow = new ListRow(doctor.fullName, doctor.subLabel, doctor.rawData, this);
            cells.add(newRow);
        }
    }

    public void removeDoctor(JSONObject removedDoctorCell) {
        // listData is reloaded from screen data here. The in-memory doctors list is edited
        // directly rather than parsed again.
        listData = getScreenList();

        int removedRelationId = removedDoctorCell.optInt("member_provider_relation_id");
        // Only the first provider with a matching relation id is removed. If none match, the rows
        // stay as they are and no reload is started.
        for (int i = 0; i < doctors.size(); ++i) {
            if (removedRelationId == doctors.get(i).memberProviderRelationId) {
                doctors.remove(i);
                cells.clear();
                for (Provider doctor : doctors) {
                    ListRow newRow = new ListRow(doctor.fullName, doctor.subLabel, doctor.rawData, this);
                    cells.add(newRow);
                }
                reloadThen(this::reloadScreen);
                break;
            }
        }

        // Once no doctors remain, the title shows the empty-state text.
        if (doctors.size() == 0) {
            titleView.setText(getEmptyTitle(true));
        }
    }

    /**
     * Returns "" when the app has no "DoctorNew" screen. Otherwise it returns footer_text from
     * this screen's data if that is a String, or else the localized "Add a Doctor".
     */
    @Override
    public String getCtaTitle() {
        Screen screen = SdkCore.sdkHelper.findByName("DoctorNew");
        if (screen != null) {
            Object buttonTitle = SdkUtils.getScreenDataValue(this.screen, "footer_text");
            if (buttonTitle instanceof String) return (String)buttonTitle;
            else return SdkCore.sessionListener.getLocalizedString("Add a Doctor");
        } else return "";
    }

    @Override
    public JSONArray getScreenList() {
        if (screen.data.containsKey("screen_data")) {
            Object value = screen.data.get("screen_data");
            if (value instanceof JSONObject) {
                JSONObject json = (JSONObject)value;
                return json.optJSONArray("doctors");
            }
        }
        return null;
    }

    @Override
    public boolean hasMoreRows() {
        // More rows exist while the number of parsed doctors is greater than visibleCount.
        return doctors.size() > visibleCount;
    }

    @Override
    public String getEmptyTitle(boolean isDataEmpty) {
        // On the "DoctorsList" screen, the screen's own title is used as the empty-state title.
        if (screen.name.equals("DoctorsList")) return screen.title;
        else return super.getEmptyTitle(isDataEmpty);
    }

    @Override
    public void onCtaClicked() {
        Screen newDoctorScreen = SdkCore.sdkHelper.findByName("DoctorNew");
        // Setting this screen as the delegate lets the new-doctor flow report back to this list.
        newDoctorScreen.delegate = this;
        DelegateActionScreen delegate = new DelegateActionScreen();

        delegate.screen = newDoctorScreen;
        delegate.activity = activity;

        navigator.pushScreen(delegate, true);
    }
}
