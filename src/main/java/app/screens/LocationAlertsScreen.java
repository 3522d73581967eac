/*
 * Keeps a switch and the location-monitoring preference in step with location permission.
 * bindScreen turns the switch on only when both preferences are true and, on newer Android, fine
 * location is granted. It then attaches the listener. Turning the switch on hands control to the
 * location helper; the preference becomes true only in onLocationGranted. A denial, or a failed
 * readiness check in onResume, turns the switch and preference off.
 */
package app.screens;

import app.base.BaseScreen;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.SwitchCell;

public final class LocationAlertsScreen extends BaseScreen
{
	private SwitchCell locationSwitch;
	/**
	 * One runnable serves both as the helper's callback in requestLocationPermission and as the
	 * action in onLocationDenied.
	 */
	private Runnable deferredCheck = this::resetSwitchFromRunnable;

	private void resetSwitchFromRunnable()
	{
		locationSwitch.setChecked(false);
		setLocationMonitoringPref(false);
	}

	private void resetSwitchFromCallback()
	{
		locationSwitch.setChecked(false);
		setLocationMonitoringPref(false);
	}

	private void onSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		requestLocationPermission();
	}

	private void requestLocationPermission()
	{
		if (locationSwitch.isOn())
		{
			// Switching on writes no preference here; only onLocationGranted sets it true.
			activity.locationHelper.start(deferredCheck, this);
		}
		else
		{
			setLocationMonitoringPref(false);
		}
	}

	public static void setLocationMonitoringPref(boolean b)
	{
		// In the SDK runtime the preference is never written.
		if (SdkUtils.isSdkRuntime())
			return;
		SdkCore.putPrefBoolean("pref_monitoring_location_enabled", b);
	}

	@Override
	public void bindScreen(Screen screen)
	{
		super.bindScreen(screen);
		View view = views.get("locationAlertsSwitch");
		if (view != null && (view instanceof SwitchCell))
		{
			locationSwitch = (SwitchCell) view;
		} else
		{
			// Without a SwitchCell the field stays null and no listener is attached.
			return;
		}
		boolean b = SdkCore.getPrefBoolean("pref_location_allowed", false);
		boolean b1 = SdkCore.getPrefBoolean("pref_monitoring_location_enabled", false);
		if (b && b1)
		{
			// Android 5.1 and earlier grant permissions at install, so no runtime check is made
			// there.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				locationSwitch.setChecked(true);
			} else
			{
				if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					locationSwitch.setChecked(true);
				} else
				{
					locationSwitch.setChecked(false);
				}
			}
		} else
		{
			locationSwitch.setChecked(false);
		}
		// The listener is attached after the initial state is set, so these setChecked calls do
		// not start a permission request.
		locationSwitch.setOnCheckedChangeListener(this::onSwitchCheckedChanged);
	}//bindScreen

	@Override
	public void onResume()
	{
		super.onResume();
		if (locationSwitch != null && locationSwitch.isOn())
		{
			activity.locationHelper.checkLocationReadiness(null, this::resetSwitchFromCallback);
		}
	}

	@Override
	public void onLocationDenied()
	{
		super.onLocationDenied();
		deferredCheck.run();
	}

	@Override
	public void onLocationGranted()
	{
		super.onLocationGranted();
		LocationAlertsScreen.setLocationMonitoringPref(true);
	}
}
