/*
 * Adjusts this screen's form handling: after the base class applies a fields update, the screen
 * pops itself off the navigator. The built form data has the phone numbers under the
 * phone_faxes.0. and phone_faxes.1. prefixes normalized, and gains a copy of the hearing_impaired
 * checkbox value.
 */
package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CheckboxGroupView;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;

public final class HearingImpairedScreen extends BaseScreen
{
	@Override
	public void onFieldsUpdated(FieldsUpdateEvent event)
	{
		super.onFieldsUpdated(event);
		activity.navigator.popScreen(true, false, null);
	}

	@Override
	public FlowData buildFormData()
	{
		FlowData data = super.buildFormData();
		// Each normalization call receives the data returned by the previous one, so both prefixes
		// apply to the same object.
		data = SdkUtils.normalizePhoneNumber(data, "phone_faxes.0.");
		data = SdkUtils.normalizePhoneNumber(data, "phone_faxes.1.");

		Field2 hearingImpairedField = Field2.getFieldByName(screen.fields, "hearing_impaired");
		if (hearingImpairedField != null && hearingImpairedField.view != null)
		{
			// Requires this field's view to be a CheckboxGroupView; any other view type throws
			// ClassCastException.
			CheckboxGroupView checkboxGroup = (CheckboxGroupView) hearingImpairedField.view;
			if (checkboxGroup.getFieldValue() != null)
			{
				// The key is only added when the group reports a value; otherwise it stays absent.
				data.values.put("hearing_impaired_orig", checkboxGroup.getFieldValue());
			}
		}

		return data;
	}
}
