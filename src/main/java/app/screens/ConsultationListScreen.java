/*
 * Builds consultation rows from the "consultations" array found under the screen's "screen_data"
 * object. parseCells passes the base class's listData through loadConsultations, which refills the
 * shared consultations list by turning each JSON object into a Consult with parseConsultation. It
 * then maps each Consult to a ListRow with the specialty as title, the styled diagnosis as
 * subtitle and the short date as right label. The call-to-action button opens the
 * ConsultationMembers screen.
 */
package app.screens;

import app.res.ColorRes;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;
import app.cells.ListRow;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.utils.SdkUtils;

public final class ConsultationListScreen extends ResultListScreen
{
	
	private ArrayList<Consult> consultations;
	
	public ConsultationListScreen()
	{
		consultations = new ArrayList<Consult>();
	}
	
	/**
	 * Reads every text field with optString, so missing keys become empty strings. For example, a
	 * first name "Ana" with no last name gives the patient name "Ana ".
	 */
	public static Consult parseConsultation(Context context, JSONObject object)
	{
		Consult consultation = new Consult();
		consultation.rawData = object;
		
		int i;
		
		// Get text fields
		consultation.specialtyName = SdkCore.sessionListener.getLocalizedString(object.optString("specialty_name"));
		
		consultation.hasExcuse = object.optBoolean("excuse_note_present");
		
		// Get the diagnosis and excuse text
		consultation.diagnosis.append(object.optString("diagnosis_name"));
		
		// The excuse note goes on its own line only when a diagnosis exists. For "Flu", the text
		// becomes "Flu\n", diagStart is 4, and the accent color and bold span cover only the
		// appended note.
		if (consultation.hasExcuse)
		{
			if (!object.optString("diagnosis_name").isEmpty())
				consultation.diagnosis.append("\n");
			
			int diagStart = consultation.diagnosis.length();
			consultation.diagnosis.append(SdkCore.sessionListener.getLocalizedString("Authorized Excuse Note Available"));
			int diagEnd = consultation.diagnosis.length();
			
			// Change diagnosis color
			consultation.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.colorAccent)), diagStart, diagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			consultation.diagnosis.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), diagStart, diagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Patient name
		consultation.patientName = object.optString("member_first_name") + " " + object.optString("member_last_name");
		
		// Doctor
		consultation.doctorsName = object.optString("provider_first_name") + " " + object.optString("provider_last_name");
		consultation.doctorsSpecialty = object.optString("specialty_name");
		
		// Request date
		consultation.formattedDate = SdkUtils.formatShortDate(object.optString("time_zone"), object.optString("request_date"));
		
		// Rx prescribed
		JSONArray prescriptionList = object.optJSONArray("prescriptions");
		// Prescriptions are joined one per line with a "- " prefix, and empty entries are dropped.
		// For example, ["A", "", "B"] gives "- A\n- B".
		if (prescriptionList != null && prescriptionList.length() > 0)
		{
			for (i = 0; i < prescriptionList.length(); i++)
			{
				String prescription = prescriptionList.optString(i);
				
				if (!prescription.isEmpty())
				{
					if (!consultation.rxPrescribed.isEmpty())
						consultation.rxPrescribed += "\n";
					consultation.rxPrescribed += "- " + prescription;
				}
			}
		}
		
		return consultation;
	}
	
	private void loadConsultations(JSONArray consultationList)
	{
		// The list is cleared before the null check, so a missing array leaves no consultations
		// from a previous parse.
		consultations.clear();
		
		// Return if there is no list
		if (consultationList == null)
			return;
		
		// Parse each consultation in the result
		for (int i = 0; i < consultationList.length(); i++)
		{
			JSONObject consultationData = consultationList.optJSONObject(i);
			
			if (consultationData == null)
				continue;
			
			// The screen's activity serves as the Context that parseConsultation needs to resolve
			// the accent color.
			Consult consultation = parseConsultation(activity, consultationData);
			consultations.add(consultation);
		}
	}
	
	@Override
	public void parseCells()
	{
		// The consultations are rebuilt first, and the cells are then regenerated from them in the
		// same order.
		loadConsultations(listData);
		cells.clear();
		
		// Add consultation cell
		for (Consult consultation : consultations)
		{
			ListRow cell = new ListRow(consultation.specialtyName, consultation.diagnosis, consultation.rawData, this);
			cell.rightLabel = consultation.formattedDate;
			cells.add(cell);
		}
	}
	
	@Override
	public String getCtaTitle()
	{
		return SdkCore.sessionListener.getLocalizedString("Speak to a Doctor");
	}
	
	@Override
	public JSONArray getScreenList()
	{
		// Returns null when "screen_data" is absent or is not a JSON object.
		if (screen.data.containsKey("screen_data"))
		{
			Object screenData = screen.data.get("screen_data");
			if (screenData instanceof JSONObject)
				return ((JSONObject) screenData).optJSONArray("consultations");
		}
		return null;
	}
	
	@Override
	public String getEmptyTitle(boolean isNoResult)
	{
		// Check if we're overriding the title
		if (screen.name.equals("ConsultationList"))
			return screen.title;
		else
			return super.getEmptyTitle(isNoResult);
	}
	
	@Override
	public void onCtaClicked()
	{
		Action action = new Action();
		action.type = "screen";
		action.value = "ConsultationMembers";
		onFieldAction(action, null);
	}
	
}
