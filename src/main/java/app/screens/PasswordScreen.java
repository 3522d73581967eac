package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormFieldView2;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.api.FlowData;

/**
 * Handle the password change.  Depending on the pressed button either the verification field or the
 * password fields skip validation, and bypassed password values are dropped from the submitted data.
 */
public final class PasswordScreen extends BaseScreen
{
	private FormFieldView2 oldPasswordView;
	private FormFieldView2 passwordView;
	private FormFieldView2 confirmationView;
	private FormFieldView2 verificationView;

	@Override
	public void bindScreen(Screen screen)
	{
		//if the first field has no padding, then add padding to it
		if (screen.fields != null && !screen.fields.isEmpty() &&
									 (screen.fields.get(0).padding != null && screen.fields.get(0).padding.top == 0f))
		{
			// Adjusted before super.bindScreen so the added top padding is in place when the
			// fields are bound.
			screen.fields.get(0).padding.top += BaseScreen.defaultPadding;
		}

		super.bindScreen(screen);

		// Each named view must exist as a FormFieldView2. A missing one stays null, and the later
		// methods use all four.
		oldPasswordView = (FormFieldView2) views.get("old_password");
		passwordView = (FormFieldView2) views.get("password");
		confirmationView = (FormFieldView2) views.get("password_confirmation");
		verificationView = (FormFieldView2) views.get("verification_response");
	}

	@Override
	public void onApiError(ApiError error)
	{
		// Clears every bypass so the next submit validates again according to the pressed button.
		super.onApiError(error);
		oldPasswordView.setBypassIsValid(false);
		passwordView.setBypassIsValid(false);
		confirmationView.setBypassIsValid(false);
		verificationView.setBypassIsValid(false);
	}

	@Override
	public void onFieldsUpdated(FieldsUpdateEvent evt)
	{
		super.onFieldsUpdated(evt);
		this.activity.navigator.popScreen(true, false, null);
	}

	@Override
	public String validateForm(Field2 f)
	{
		// Any other button, or a null field or name, leaves the bypass flags as they are.
		if (f != null && f.name != null)
		{
			if (f.name.equals("passwordButton"))
			{
				//The password fields are active so ignore verification
				verificationView.setBypassIsValid(true);
				oldPasswordView.setBypassIsValid(false);
				passwordView.setBypassIsValid(false);
				confirmationView.setBypassIsValid(false);
			} else if (f.name.equals("questionButton"))
			{
				//Verification is active so ignore the password fields
				oldPasswordView.setBypassIsValid(true);
				passwordView.setBypassIsValid(true);
				confirmationView.setBypassIsValid(true);
				verificationView.setBypassIsValid(false);
			}
		}
		return super.validateForm(f);
	}

	@Override
	public FlowData buildFormData()
	{
		FlowData data = super.buildFormData();

		// A bypassed password field marks the question path. The username is added and the
		// password values are dropped. passwordButton and onApiError clear this bypass.
		if (passwordView.getBypassIsValid())
		{
			User u = SdkCore.currentUser;
			if (u != null)
			{
				// user_nm is added only when a current user exists.
				data.values.put("user_nm", u.getUsername());
			}

			data.values.remove("old_password");
			data.values.remove("password");
			data.values.remove("password_confirmation");
		}

		return data;
	}
}
