/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. A message with a "text"
 * entry becomes an in-app alert when its "payload_add" parses as JSON and the main activity exists
 * and is in the foreground. Otherwise it becomes a system notification built by the shared session
 * listener. Both callbacks initialize application state first if that listener is still unset.
 */
package com.gardafen.members.utils.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.ui.TdLog;

import org.json.JSONObject;

import com.gardafen.members.SplashActivity;
import app.base2.BaseApplication;

import app.res.StringIds;
import app.res.BoolRes;

/**
 * Handles tokens and notifications.
 */
public class GardafenFirebaseService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(final RemoteMessage message)
	{
		TdLog.logInfo(GardafenFirebaseService.this, "pushReceived 1, from: "+message.getFrom()
				+" ,data null?: "+(message.getData()==null));

		// Messages without data entries are only logged.
		if (message.getData() != null && message.getData().size()!=0)
		{
			final String alertText = message.getData().get("text");
			final String payload = message.getData().get("payload_add");
			boolean shouldRing = (message.getData().get("sound")!=null);

			TdLog.logInfo(GardafenFirebaseService.this, "pushReceived 2, alertText: "+
					alertText+" , should ring: "+shouldRing+" , payload: "+payload);

			// Without alert text, neither an in-app alert nor a notification is shown.
			if (alertText == null)
				return;

			// validate payload
			final JSONObject[] payloadJobj = new JSONObject[1];
			try
			{
				// A payload that fails to parse leaves the slot null, which routes the message to
				// the notification branch.
				payloadJobj[0] = new JSONObject(payload);
			}
			catch (Exception e)
			{
				TdLog.logError(GardafenFirebaseService.this, "pushReceived error parsing payload: "+e.getMessage());
			}

			// app is running and is in foreground
			if (payloadJobj[0]!=null && MainActivity.instance != null && MainActivity.isInForeground)
			{
				TdLog.logInfo(GardafenFirebaseService.this, "pushReceived 3, app is running and is in foreground");
				// Hiding the keyboard and showing the alert are UI work, so they are posted to the
				// activity's UI thread.
				MainActivity.instance.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						SdkUtils.hideKeyboard(MainActivity.instance);
						// show the alert inside the running app
						MainActivity.instance.showPushAlert(alertText, payloadJobj[0]);
					}
				});
			}
			// app is killed, in background or push does not have payload
			else
			{
				TdLog.logInfo(GardafenFirebaseService.this, "pushReceived 4, app is killed, in background or push does not have payload");

				// The listener is dereferenced below without another check, so this call must
				// leave it set.
				if (SdkCore.sessionListener == null)
					BaseApplication.initAppState(getApplicationContext());

				final String title = getString(StringIds.notificationTitle);

				// create the notification
				final Notification notification = SdkCore.sessionListener.buildNotification(
		    		title, // title
		        alertText, // body
		        getApplicationContext(), // context
		        SplashActivity.class, // push activity
		        message.getData(), // data
		        shouldRing,
		         "NOTIFICATION_CHANNEL_ID_GENERAL" // channel id
		    );

				final NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
				// The fixed id 1 makes each new notification replace the previous one if it is
				// still shown.
				notificationManager.notify( 1, notification );
			}
		}
	}

	@Override
	public void onNewToken(final String s)
	{
		super.onNewToken(s);

		TdLog.logInfo(GardafenFirebaseService.this, "FirebaseMessagingService, onNewToken: " + s);

		// initialize app state if the session listener is not set yet
		if (SdkCore.sessionListener == null)
			BaseApplication.initAppState(getApplicationContext());

		// The tokenRefreshEnabled resource flag decides whether a new token re-registers device
		// info for push.
		if (getResources().getBoolean(BoolRes.tokenRefreshEnabled))
			SdkCore.sessionListener.registerDeviceInfoForPush();
	}
}
