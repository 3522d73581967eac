/*
 * Extends form validation for manual pharmacy entry. Once the base checks pass, it rejects a
 * pharmacy whose state differs from the visit's "state" in the flow data. Otherwise, it builds a
 * one-text summary of the entered pharmacy under "pharmacy_view".
 */
package app.screens;

import app.base.BaseScreen;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.FormFieldView2;

import app.ui.PharmacyTextFormatter;

public final class ManualPharmacyScreen extends BaseScreen
{
	@Override
	public String validateForm(Field2 f)
	{
		String error = super.validateForm(f);
		// The state check and the summary run only when the base validation found no error.
		if (error == null)
		{
			View v = views.get("manual_pharmacy.address.state_province");
			if (v instanceof FormFieldView2)
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				String enteredState = fdv.getFieldValue();
				Object userState = flowData.values.get("state");
				// Comparison is exact and case-sensitive: "ny" against "NY" is rejected. It is
				// skipped when the flow data holds no state.
				if (userState != null && !enteredState.equals(userState.toString()))
				{
					if (SdkCore.isScreenReaderEnabled())
					{
						// With a screen reader on, the localized message is passed into the
						// localized "1 of 1: %s" pattern.
						return SdkCore.sessionListener.getLocalizedString("1 of 1: %s", SdkCore.sessionListener.getLocalizedString("The pharmacy you select must be in the same state as your visit."));
					} else
					{
						return SdkCore.sessionListener.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
					}
				}
			}

			v = views.get("manual_pharmacy.pharmacy_nm");
			// Each value stays empty when its view is missing or is not a FormFieldView2.
			String name = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				name = fdv.currentText;
			}

			v = views.get("manual_pharmacy.phone.phone_number");
			String phone = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				phone = fdv.currentText;
			}

			v = views.get("manual_pharmacy.address.address_line1");
			String street1 = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				street1 = fdv.currentText;
			}

			v = views.get("manual_pharmacy.address.city");
			String city = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				city = fdv.currentText;
			}

			// The state is read again, this time as the raw current text rather than
			// getFieldValue.
			v = views.get("manual_pharmacy.address.state_province");
			String state = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				state = fdv.currentText;
			}

			v = views.get("manual_pharmacy.address.postal");
			String zip = "";
			if ((v instanceof FormFieldView2))
			{
				FormFieldView2 fdv = (FormFieldView2) v;
				zip = fdv.currentText;
			}

			// The second street line is always passed as null.
			String asText = PharmacyTextFormatter.formatPharmacyAddress(name, street1, null, city, state, zip, phone);
			// The summary is written only on success, before the null error is returned.
			flowData.values.put("pharmacy_view", asText);
		}

		return error;
	}
}
