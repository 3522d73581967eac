/*
 * Doctor picker built on DoctorsListScreen. A tapped row goes either to the parent's handling or
 * to a DoctorSelectListener delegate. The call-to-action opens the "DoctorNew" screen with this
 * flow's data, and the chosen row's raw JSON is merged into the submitted form values.
 */
package app.screens;

import app.api.FlowData;
import app.res.AssetRes;
import app.cells.ListRow;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.Map;

public final class DoctorSelectScreen extends DoctorsListScreen
{
	/**
	 * Implemented by a delegate that wants the tapped row handed back instead of the parent's row
	 * handling.
	 */
	public interface DoctorSelectListener
	{
		void onDoctorSelected(ListRow row);
	}

	@Override
	public FlowData buildFormData()
	{
		FlowData result = super.buildFormData();
		if (selectedRow != null)
		{
			try
			{
				// Any failure here, such as a missing tag or raw data that cannot be mapped, is
				// swallowed and leaves the parent's values unchanged.
				ListRow row = (ListRow) selectedRow.getTag(AssetRes.rowDataTag);
				Map<String, String> map = JsonUtils.toMap(row.rawData);
				result.values.putAll(map);
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	@Override
	public void onCtaClicked()
	{
		DelegateActionScreen delScreen = (DelegateActionScreen) Screen.loadScreenByName(activity, "DoctorNew");
		if (delScreen != null)
		{
			// Assigns the same FlowData reference, so both screens work on one set of values.
			delScreen.flowData = flowData;
			navigator.pushScreen(delScreen, true);
		}
	}

	@Override
	public void onRowClicked(final TableRow row)
	{
		// With a "DoctorNew" screen available and no DoctorSelectListener delegate, the parent
		// handles the tap. Otherwise the delegate gets the row and this screen is popped.
		if (SdkCore.sdkHelper.findByName("DoctorNew") != null && !(screen.delegate instanceof DoctorSelectListener))
		{
			super.onRowClicked(row);
		}
		else
		{
			// With no "DoctorNew" screen and no listener delegate, the tap does nothing.
			if (screen.delegate != null && (screen.delegate instanceof DoctorSelectListener))
			{
				ListRow listRow = (ListRow) row.getTag(AssetRes.rowDataTag);
				((DoctorSelectListener) screen.delegate).onDoctorSelected(listRow);
				activity.navigator.popScreen(true, false, null);
			}
		}
	}
}
