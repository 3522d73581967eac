/*
 * Primary care provider form. validateForm requires at least one attached photo for a phone
 * dermatology visit before base validation runs. onFieldAction makes this screen the listener of
 * the doctor list it opens, and on ConsultationBhContact it may swap the main action for the next
 * screen's action. onDoctorSelected fills the name, work phone and work fax views from the chosen
 * doctor's provider JSON. buildFormData adds send_ccr_to_pcp_flg and normalizes both phone slots.
 * Throughout, slot 0 holds the work phone and slot 1 the work fax.
 */
package app.screens;

import app.api.FlowData;
import app.base.BaseScreen;
import app.cells.ListRow;

import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.PhotoPickerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcpInfoScreen extends BaseScreen implements DoctorSelectScreen.DoctorSelectListener {
    /**
     * Keeps the last non-empty photo list seen by validateForm; a picker that is emptied later
     * does not clear it.
     */
    private ArrayList<Photo> attachedPhotos = new ArrayList<>();

    @Override
    public String validateForm(Field2 field) {
        Field2 attachmentsField = Field2.getFieldByName(screen.fields, "attached_images");
        PhotoPickerView picker;
        if (attachmentsField != null && attachmentsField.view != null && attachmentsField.view instanceof PhotoPickerView) {
            picker = (PhotoPickerView) attachmentsField.view;

            if (!picker.getPhotosArray().isEmpty()) {
                attachedPhotos = picker.getPhotosArray();
            }
        }

        // The method is compared ignoring case, so "Phone" also counts, while the specialty must
        // equal "Dermatology" exactly.
        if (flowData.values.containsKey("specialty_name") && flowData.values.get("specialty_name").equals("Dermatology") &&
                flowData.values.containsKey("communication_method") &&
                ((String)flowData.values.get("communication_method")).toLowerCase().equals("phone") && attachedPhotos.size() < 1) {
            // With a screen reader on, the message is wrapped in the localized "1 of 1: %s"
            // format, so it is read with that prefix.
            if (SdkCore.isScreenReaderEnabled()) {
                AppSdk sdk = SdkCore.sessionListener;
                return sdk.getLocalizedString("1 of 1: %s", sdk.getLocalizedString("At least 1 image is required for this type of visit"));
            }
            return SdkCore.sessionListener.getLocalizedString("At least 1 image is required for this type of visit");
        }
        return super.validateForm(field);
    }

    @Override
    public void onFieldAction(Action action, Field2 field) {
        // The doctor list that this screen opens hands the member's chosen doctor back to it
        BaseScreen next = action != null && "screen".equals(action.type) ? screenForAction(action) : null;
        // screenForAction runs only for actions of type "screen"; anything else gives null and
        // skips this branch. Returning early keeps the base handler from also acting on it.
        if (next instanceof DoctorSelectScreen) {
            next.screen.delegate = this;
            navigator.pushScreen(next, true);
            return;
        }
        // When the provider cannot prescribe, follow the action of the next screen instead
        if (action == screen.action && screen.name.equals("ConsultationBhContact") && flowData.values.containsKey("provider_can_prescribe") && !(Boolean) flowData.values.get("provider_can_prescribe")) {
            // Reached only when the action is this screen's own main action, compared by identity,
            // on ConsultationBhContact with provider_can_prescribe false. action.value names the
            // next screen, and that screen's action type, value and validation flag are copied
            // into a new Action.
            Screen nextScreen = SdkCore.sdkHelper.findByName(action.value);
            Action ret = new Action();

            // If that screen or its action is missing, the original action falls through to the
            // default handling below.
            if (nextScreen != null && nextScreen.action != null) {
                ret.type = nextScreen.action.type;
                ret.value = nextScreen.action.value;
                ret.needsValidation = nextScreen.action.needsValidation;

                super.onFieldAction(ret, field);
                return;
            }
        }

        super.onFieldAction(action, field); // default behaviour
    }

    @Override
    public FlowData buildFormData() {
        FlowData res = super.buildFormData();

        // A provider id that is present but empty counts as no provider, which gives "N".
        if (res.values.containsKey("pcp.provider_id") && !res.values.get("pcp.provider_id").toString().isEmpty()) {
            res.values.put("send_ccr_to_pcp_flg", "Y");
        } else {
            res.values.put("send_ccr_to_pcp_flg", "N");

            // Without a selected provider, default to Work phone and Work fax
            if (!res.values.containsKey("pcp.phone_faxes.0.phone_fax_type_cd")) {
                // Only slot 0's type is checked, but both slots are written together.
                res.values.put("pcp.phone_faxes.0.phone_fax_type_cd", "PHONEFAXTYPE_WORK");
                res.values.put("pcp.phone_faxes.1.phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX");
            }
        }

        // Applied to both slot prefixes whichever flag was set.
        res = SdkUtils.normalizePhoneNumber(res, "pcp.phone_faxes.0.");
        res = SdkUtils.normalizePhoneNumber(res, "pcp.phone_faxes.1.");

        return res;
    }

    @Override
    public void onDoctorSelected(ListRow doctor) {
        // Views are keyed by field name; any that are absent are skipped below.
        FormFieldView2 first_nmView = (FormFieldView2) views.get("pcp.first_nm");
        FormFieldView2 last_nmView = (FormFieldView2) views.get("pcp.last_nm");
        FormFieldView2 phoneNumberView = (FormFieldView2) views.get("pcp.phone_faxes.0.phone_number");
        FormFieldView2 phoneExtensionView = (FormFieldView2) views.get("pcp.phone_faxes.0.phone_extension");
        FormFieldView2 faxNumberView = (FormFieldView2) views.get("pcp.phone_faxes.1.phone_number");
        FormFieldView2 faxExtensionView = (FormFieldView2) views.get("pcp.phone_faxes.1.fax_extension");

        if (first_nmView != null) {
            first_nmView.setTextValue(doctor.rawData.optJSONObject("provider").optString("first_nm"));
        }

        if (last_nmView != null) {
            last_nmView.setTextValue(doctor.rawData.optJSONObject("provider").optString("last_nm"));
        }

        JSONArray phoneFaxes = doctor.rawData.optJSONObject("provider").optJSONArray("party_phone_faxes");
        if (phoneFaxes != null) {
            for (int i = 0; i < phoneFaxes.length(); i++) {
                JSONObject phoneFax = phoneFaxes.optJSONObject(i);

                if (phoneFax != null) {
                    String phoneFaxType = phoneFax.optString("phone_fax_type_cd");
                    // optString gives an empty string for a missing key, so an entry without
                    // area_code shows as "() 555-1234".
                    String phoneFaxAreaCode = phoneFax.optString("area_code");
                    String phoneFaxNumber = phoneFax.optString("phone_number");
                    // Area "212" with number "5551234" gives "(212) 555-1234". A phone_number
                    // shorter than three characters is shown without the dash.
                    String formattedPhoneFax = phoneFaxNumber.length() < 3
                            ? "(" + phoneFaxAreaCode + ") " + phoneFaxNumber
                            : "(" + phoneFaxAreaCode + ") " + phoneFaxNumber.substring(0, 3) + "-" + phoneFaxNumber.substring(3);
                    String phoneFaxExtension = phoneFax.optString("extension");

                    // Work entries fill the slot 0 views and work fax entries fill slot 1; other
                    // types are ignored, and a later entry of the same type overwrites an earlier
                    // one's number.
                    if (phoneFaxType.equals("PHONEFAXTYPE_WORK")) {
                        if (phoneNumberView != null) {
                            phoneNumberView.setTextValue(formattedPhoneFax);
                        }

                        // An empty extension leaves whatever the view already shows.
                        if (phoneExtensionView != null && phoneFaxExtension != null && !phoneFaxExtension.isEmpty()) {
                            phoneExtensionView.setTextValue(phoneFaxExtension);
                        }
                    } else if (phoneFaxType.equals("PHONEFAXTYPE_WORKFAX")) {
                        if (faxNumberView != null) {
                            faxNumberView.setTextValue(formattedPhoneFax);
                        }

                        if (faxExtensionView != null && phoneFaxExtension != null && !phoneFaxExtension.isEmpty()) {
                            faxExtensionView.setTextValue(phoneFaxExtension);
                        }
                    }
                }
            }
        }
    }
}
