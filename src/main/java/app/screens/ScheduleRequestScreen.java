package app.screens;

import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView2;

public final class ScheduleRequestScreen extends BaseScreen
{
	private FormFieldView2 datePicker;
	
	@Override
	public void bindScreen(Screen screenData)
	{
		super.bindScreen(screenData);
		
		// Get the date field
		Field2 dateField = Field2.getFieldByName(screenData.fields, "request_date");
		// Only a FormFieldView2 for "request_date" with the TDFieldOptionDatePicker param counts
		// as the picker. Without it, bind stops here and getFlowData adds nothing.
		if (dateField != null && dateField.view != null && dateField.view instanceof FormFieldView2)
		{
			if (dateField.params.contains("TDFieldOptionDatePicker"))
				datePicker = (FormFieldView2) dateField.view;
		}
		
		// Check if we got the date picker field
		if (datePicker == null)
			return;
		
		// If we have a schedule delay hidden field, use it as the time interval
		Field2 delayField = Field2.getFieldByName(screenData.hiddenFields, "schedule_delay");
		if (delayField != null)
		{
			String delayValue = delayField.text;
			
			// An unparsable delay leaves the interval unchanged, but applyTimeInterval still runs.
			try
			{
				datePicker.setTimeInterval(Float.parseFloat(delayValue));
			}
			catch (Exception ex)
			{
			}
			
			// Apply the time interval to the picker
			datePicker.restoreDateSelection();
		}
	}
	
	@Override
	public FlowData buildFormData()
	{
		FlowData data = super.buildFormData();
		
		// Specify the mode according to the time selected
		if (datePicker != null)
		{
			// "As soon as possible" sends mode OND; anything else sends SCH. selectedValue must be
			// non-null.
			if (datePicker.currentText.equals("As soon as possible"))
			{
				data.values.put("mode", "OND");
			}
			else
			{
				data.values.put("mode", "SCH");
			}
			
			// Copy request_date into request_dt
			if (data.values.containsKey("request_date"))
				data.values.put("request_dt", data.values.get("request_date"));
		}
		
		return data;
	}
}
