package com.gardafen.members.utils.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardafen.members.sdk.SdkCore;

import app.base2.BaseApplication;

/**
 * Restarts the geofences when the broadcast is received.
 */
public class BootCompleteReceiver extends BroadcastReceiver
{
	/**
	 * A boot broadcast can start a fresh process, so app state is initialized before
	 * sessionListener is used.
	 */
	@Override
	public void onReceive( final Context context, final Intent intent )
	{
		// initialize app state if the session listener is not set yet
		if (SdkCore.sessionListener == null)
			BaseApplication.initAppState(context);

		SdkCore.sessionListener.restartGeofences();
	}
}
