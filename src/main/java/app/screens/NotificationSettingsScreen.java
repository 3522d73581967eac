/*
 * Settings screen that hides three optional labels once the base bind has run, and pops itself off
 * the navigation stack after a fields update. The "gotoPhoneSettings" action opens the system
 * app-details page for this app. Every other action goes to the base class.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.gardafen.members.sdk.data.Screen;

public final class NotificationSettingsScreen extends BaseScreen
{
	
	@Override
	public void bindScreen(Screen screenData)
	{
		super.bindScreen(screenData);
		
		View gotoSettingsLabel = views.get("gotoSettingsLabel");
		View notificationsLabel = views.get("notificationsLabel");
		View alertsDescription = views.get("descriptionText");
		
		// Hide labels
		if (gotoSettingsLabel != null)
			gotoSettingsLabel.setVisibility(View.GONE);
		if (notificationsLabel != null)
			notificationsLabel.setVisibility(View.GONE);
		if (alertsDescription != null)
			alertsDescription.setVisibility(View.GONE);
	}
	
	@Override
	public void onFieldsUpdated(FieldsUpdateEvent event)
	{
		super.onFieldsUpdated(event);
		// Navigate back in stack
		activity.navigator.popScreen(true, false, null);
	}
	
	// Open app's detail page on android settings
	public void openAppSettings()
	{
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The "package:" URI selects this app's entry on the system details page.
		i.setData(Uri.parse("package:" + activity.getPackageName()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Any exception from starting the settings activity is swallowed, so the action then
		// simply does nothing.
		try
		{
			activity.startActivityForResult(i, 0);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onActionPressed(String actionName)
	{
		if (actionName.equals("gotoPhoneSettings"))
		{
			openAppSettings();
		}
		else
			super.onActionPressed(actionName);
	}
	
}
