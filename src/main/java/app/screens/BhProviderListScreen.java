/*
 * Turns the raw JSON list held by the base list screen into provider row cells, and opens a
 * provider profile modal when a row's action result comes back. parseCells rebuilds the cell list
 * on each call and skips any entry that is not an object or has no "cell_data" object.
 * onActionResult wraps the returned payload in a "modal_screen" action and hands it to
 * onFieldAction.
 */
package app.screens;

import app.cells.ProviderRowData;

import java.util.ArrayList;

import org.json.JSONObject;

import com.gardafen.members.sdk.data.Action;

public class BhProviderListScreen extends ResultListScreen
{
	
	@Override
	public void parseCells()
	{
		// With no list data the method returns before clearing, so cells from an earlier parse
		// stay in place.
		if (listData == null)
			return;
		
		new ArrayList<>();
		new ArrayList<>();
		cells.clear();
		
		// Parse cell list
		for (int i = 0; i < listData.length(); i++)
		{
			JSONObject cellInfo = listData.optJSONObject(i);
			
			if (cellInfo == null)
				continue;
			
			JSONObject cellData = cellInfo.optJSONObject("cell_data");
			
			if (cellData == null)
				continue;
			
			// Parse cell data
			ProviderRowData data = new ProviderRowData(cellData.optString("title"), cellData.optString("subtitle"), cellInfo, this);
			data.locationSubtitle = cellData.optString("location_subtitle");
			// Unlike the other strings, a missing available_now stays null instead of becoming an
			// empty string.
			data.availableNow = cellData.optString("available_now", null);
			data.bhAcceptsVideo = cellData.optBoolean("accepts_video");
			data.bhCanPrescribe = cellData.optBoolean("can_prescribe");
			data.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist");
			// A missing flag reads as false, the same result as the other optBoolean calls.
			data.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false);
			data.profileImage = cellData.optString("profile_image");
			data.graySubtitle = cellData.optString("gray_subtitle");
			data.vpcpLabel = cellData.optString("vpcp_label");
			data.vpcpTooltip = cellData.optString("vpcp_tooltip");
			
			cells.add(data);
		}
	}
	
	@Override
	public void onActionResult(JSONObject actionData)
	{
		// Open provider info
		Action provider = new Action();
		provider.type = "modal_screen";
		provider.value = "ConsultationBhProviderProfile";
		// The whole action result object becomes the data of the profile screen.
		provider.data = actionData;
		onFieldAction(provider, null);
	}
	
	@Override
	public boolean shouldShowSeparator()
	{
		return false;
	}
	
}
