/*
 * Generic form screen that normalizes phone numbers in the submitted form data and pops back a
 * screen once the field update response has been handled.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class SimpleScreen extends BaseScreen
{
	
	@Override
	public void onFieldsUpdated(FieldsUpdateEvent event)
	{
		// The pop runs inside the callback handed to the base class, so it waits until the update
		// response has been processed.
		super.onFieldsUpdated(event, new ResponseCallbackType()
		{
			@Override
			public void execute()
			{
				// Go back in stack
				navigator.popScreen(true, false, null);
			}
		});
	}
	
	@Override
	public FlowData buildFormData()
	{
		FlowData flowData = super.buildFormData();
		// The base form data is replaced by its phone-normalized copy before it is returned.
		flowData = SdkUtils.normalizePhoneNumber(flowData, null);
		return flowData;
	}
	
}
