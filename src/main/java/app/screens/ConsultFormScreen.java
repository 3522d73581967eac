/*
 * Prefills a consultation form from the consult the member selected. prefillFields takes the
 * selectedData object inside the screen's screen_data, parses it into a Consult, and copies
 * patient, doctor, specialty and date into matching fields. It marks the diagnosis, prescription
 * and excuse-note fields with TDFieldOptionIgnore when the consult has nothing for them. The base
 * prefill then runs over the changed fields.
 */
package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class ConsultFormScreen extends BaseScreen {
    /**
     * Set only when screen_data holds a JSONObject; otherwise it keeps its earlier value, which is
     * null at first.
     */
    private JSONObject selectedData;

    @Override
    public void prefillFields(Screen data) {
        Field2 field;

        Object obj = data.data.get("screen_data");
        if (obj != null && obj instanceof JSONObject) {
            selectedData = ((JSONObject) obj).optJSONObject("selectedData");
        }

        // A field the screen lacks comes back null and is skipped on its own, without affecting
        // the other fields.
        if (selectedData != null) {
            Consult consult = ConsultationListScreen.parseConsultation(activity, selectedData);

            field = Field2.getFieldByName(data.fields, "consult_patient");
            if (field != null) {
                field.text = consult.patientName;
            }

            field = Field2.getFieldByName(data.fields, "consult_doctor");
            if (field != null) {
                field.text = consult.doctorsName;
            }

            field = Field2.getFieldByName(data.fields, "consult_specialty");
            if (field != null) {
                field.text = consult.doctorsSpecialty;
            }

            field = Field2.getFieldByName(data.fields, "consult_date");
            if (field != null) {
                field.text = consult.formattedDate;
            }

            field = Field2.getFieldByName(data.fields, "consult_diagnosis");
            if (field != null) {
                if (consult.diagnosis.toString().isEmpty()) {
                    field.params.add("TDFieldOptionIgnore");
                } else {
                    field.text = consult.diagnosis.toString();
                }
            }

            field = Field2.getFieldByName(data.fields, "consult_rx");
            if (field != null) {
                if (consult.rxPrescribed.isEmpty()) {
                    field.params.add("TDFieldOptionIgnore");
                } else {
                    field.text = consult.rxPrescribed;
                }
            }

            field = Field2.getFieldByName(data.fields, "excuseNoteButton");
            if (field != null && !consult.hasExcuse) {
                field.params.add("TDFieldOptionIgnore");
            }
        }

        // Runs last so the base sees the filled text and the added params.
        super.prefillFields(data);
    }
}
