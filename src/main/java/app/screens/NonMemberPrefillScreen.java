/*
 * Form for a non-member's details. Fields are pre-filled from screen_data.selectedData, the phone
 * number is split into area code and number on submit, and the screen pops itself once the fields
 * have been saved.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class NonMemberPrefillScreen extends BaseScreen 
{
	@Override
	public void prefillFields(Screen sc)
	{
		JSONObject screenData = null;
		
		Object screenDataObj = sc.data.get("screen_data");
		if (screenDataObj != null && (screenDataObj instanceof JSONObject))
		{
			JSONObject dataContainer = (JSONObject)screenDataObj;
			screenData = dataContainer.optJSONObject("selectedData");   
		}
		
		// Texts are set before super.prefillFields runs at the end of this method. The form's
		// phone_number takes the record's home_phone.
		if (screenData != null)
		{	
			// found non-member data, pre-fill some
			for (Field2 field : sc.fields)
			{
				if (field.name.equals("first_nm"))
				{
					field.text = screenData.optString("first_nm");
				}
				
				if (field.name.equals("last_nm"))
				{
					field.text = screenData.optString("last_nm");
				}
				
				if (field.name.equals("phone_number"))
				{
					field.text = screenData.optString("home_phone");
				}
			}
			
			if (screenData.has("non_member_id"))
			{
				// pass the non-member id on to the screen
				HashMap<String,Object> hiddenFields = new HashMap<String,Object>();
				hiddenFields.put("non_member_id", screenData.optString("non_member_id"));
				prefillFromMap(hiddenFields);
			}
		}
		
		super.prefillFields(sc);
	}

	@Override
	public void onFieldsUpdated(FieldsUpdateEvent ev)
	{
		super.onFieldsUpdated(ev);
		
		activity.navigator.popScreen(true, false, null);
	}

	@Override
	public FlowData buildFormData()
	{
		FlowData result = super.buildFormData();

		// convert phone number into area code + phone number query params
		Object obj = result.values.get("phone_number");
		// The number is stripped of formatting first. Fewer than ten digits leaves phone_number as
		// entered. Example: 5551234567 gives area_code 555 and phone_number 1234567.
		if (obj != null && obj instanceof String)
		{
			String phoneNumber = SdkUtils.stripPhoneFormatting((String) obj);
			if (phoneNumber.length() >= 10)
			{
				String areaCode = phoneNumber.substring(0, 3);
				String number = phoneNumber.substring(3);
				result.values.put("area_code", areaCode);
				result.values.put("phone_number", number);
			}
		}
		return result;
	}
}
