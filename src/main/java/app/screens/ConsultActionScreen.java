package app.screens;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

import app.ui.TdLog;

public final class ConsultActionScreen extends BaseScreen
{
	@Override
	public void onFieldAction(Action action, Field2 field)
	{
		super.onFieldAction(action, field);
		//intercept consult ID and start on-demand consult
		String cid = screen.action != null && screen.action.data != null ?
							 screen.action.data.optString("start_onDemand_consult_id") : null;
		TdLog.logInfo(this, "handleAction, cid: " + cid);

		// cid is null when the screen action or its data is absent, and empty when the id is missing.
		// The consult starts after the base handling.
		if (cid == null || cid.isEmpty())
		{
			return;
		}

		activity.startOnDemandConsult(cid);
	}
}
