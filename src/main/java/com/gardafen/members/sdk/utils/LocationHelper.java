/*
 * Walks the user through the steps needed before the device location can be read, then fetches it.
 * start shows a tip unless location was allowed before, then checks Play Services, then the
 * location settings with a system prompt, then the fine-location permission. That chain ends in
 * the screen's onLocationGranted or onLocationDenied, or in the fallback action. requestLocation
 * uses the last known location when there is one, otherwise asks for a fresh update with a
 * 5-second timeout, storing the fix and passing it to the session listener and the screen.
 * SdkCore.trackingEnabled is off while a settings prompt or fresh request is pending, and onPause
 * closes this helper's alert and Play Services dialog.
 */
package com.gardafen.members.sdk.utils;

import app.base.BaseScreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;

import app.ui.TdLog;


import java.util.ArrayList;
import java.util.List;

public class LocationHelper {

	private MainActivity activity;

	private FusedLocationProviderClient flpClient;

	/**
	 * Runs the location timeout; built with no looper argument, it posts to the thread that
	 * created this helper.
	 */
	private Handler handler;

	/**
	 * Set by start; runs when the tip is dismissed, the settings are not satisfied or Play
	 * Services are missing.
	 */
	private Runnable fallbackAction;

	/**
	 * Set by start; supplies the tip's title and message and gets the permission outcome.
	 * requestLocation passes its own screen instead.
	 */
	private BaseScreen callback;

	private Dialog playServicesDialog;

	/**
	 * Latest fix from a last-known read or a fresh update; null until one arrives.
	 */
	private Location lastLocation;

	/**
	 * Title of the tip alert, kept so onPause can tell it apart from other alerts.
	 */
	private String alertTitle;

	public LocationHelper(MainActivity activity) {
		this.activity = activity;
		this.handler = new Handler();
		this.flpClient = LocationServices.getFusedLocationProviderClient(activity);
	}

	/**
	 * Both fields must be set here before any later step runs, since each step reaches one of
	 * them.
	 */
	public void start(final Runnable fallbackCallback, BaseScreen callback) {
		this.fallbackAction = fallbackCallback;
		this.callback = callback;

		// Outside the SDK runtime the tip appears until its Okay button stores the allowed flag;
		// on Android 5.1 and below isLocationAllowed is always true, so no tip shows.
		boolean shouldDisplayLocationSelectedFirstTimeAlert = !SdkUtils.isSdkRuntime() && !isLocationAllowed();
		TdLog.logInfo(this, " step1 shouldDisplayLocationSelectedFirstTimeAlert: " + shouldDisplayLocationSelectedFirstTimeAlert);

		if (shouldDisplayLocationSelectedFirstTimeAlert) {
			showLocationTip();
		} else {
			proceedToPlayServices();
		}
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Uses the cached fix when the provider has one; otherwise handleLastLocation starts a fresh
	 * request and runs requestListener. The listener is tied to activity, so it is dropped once
	 * the activity stops.
	 */
	public void requestLocation(BaseScreen screen, Runnable fallbackListener, final Runnable requestListener, Runnable successListener) {
		flpClient.getLastLocation()
				.addOnSuccessListener(activity, location -> handleLastLocation(screen, successListener, fallbackListener, requestListener, location));
	}

	public void checkLocationReadiness(Runnable successCallback, Runnable failedCallback) {
		// All four conditions must hold; if any fails, neither callback runs.
		boolean shouldAutoEnableCurrentLocation = !SdkUtils.isSdkRuntime() && isLocationAllowed() && hasFineLocationPermission(activity) && hasPlayServices();
		TdLog.logInfo(this, " isAppReadyToUseLocation, shouldAutoEnableCurrentLocation: " + shouldAutoEnableCurrentLocation);

		if (shouldAutoEnableCurrentLocation) {
			// Interval 0 asks for updates as fast as possible; the request only describes what the
			// settings must allow.
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(0L);
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

			if (successCallback != null) task.addOnSuccessListener(result -> successCallback.run());
			if (failedCallback != null) task.addOnFailureListener(e -> failedCallback.run());
		}
	}

	/**
	 * On success the flow moves on to the permission check; a failure the user can resolve shows
	 * the system prompt, and any other failure runs the fallback.
	 */
	private void checkLocationSettings() {
		SdkUtils.LocationListener listener = new SdkUtils.LocationListener() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				TdLog.logInfo(this, " step3 LocationSettingsResponse SUCCESS!");
				continueAfterSettings();
			}

			@Override
			public void onFailure(Exception e) {

				// Only ResolvableApiException failures lead on to the prompt below.
				if (!(e instanceof ResolvableApiException)) {
					onSettingsDenied();

					return;
				}

				// Tracking is paused while the system prompt is open and resumed in each branch
				// that ends it.
				SdkCore.trackingEnabled = false;

				TdLog.logError(this, " step3 LocationSettingsResponse NOT satisfied: " + e.getMessage());
				try {
					// The listener is set before the prompt is launched, so the result cannot
					// arrive without it. 357418 must match the code passed to startResolutionForResult below.
					activity.setActivityResultListener((requestCode, resultCode, data) -> {
						SdkCore.trackingEnabled = true;
						activity.awaitingExternalResult = false;

						if (requestCode == 357418 && resultCode == Activity.RESULT_OK) {
							// All good! User has accepted prompt
							TdLog.logInfo(this, " step3 User ACCEPTED location setting prompt");
							continueAfterSettings();
						} else {
							// User has NOT accepted prompt
							TdLog.logError(this, " step3 User DENIED location setting prompt");
							onSettingsDenied();
						}
					});
					activity.awaitingExternalResult = true;

					// Show the resolution dialog; its result arrives in the listener set above.
					ResolvableApiException resolvable = (ResolvableApiException) e;
					resolvable.startResolutionForResult(activity, 357418);
				} catch (IntentSender.SendIntentException sendEx) {
					SdkCore.trackingEnabled = true;
					onSettingsDenied();
				}
			}
		};

		SdkUtils.requestLocation(activity, listener);
	}

	private void continueAfterSettings() {
		checkLocationPermission();
	}

	/**
	 * Denied settings and unresolvable failures both lead to fallbackAction, which start must have
	 * set.
	 */
	private void onSettingsDenied() {
		fallbackAction.run();
	}

	private void checkLocationPermission() {
		// On Android 5.1 and below the permission counts as held, so the flow goes straight to
		// onLocationGranted.
		boolean shouldDisplayLocationPermissionsPrompt = !hasFineLocationPermission(activity);
		TdLog.logInfo(this, " step4 shouldDisplayLocationPermissionsPrompt: " + shouldDisplayLocationPermissionsPrompt);

		if (shouldDisplayLocationPermissionsPrompt) {
			requestLocationPermission();
		} else {
			callback.onLocationGranted();
		}
	}

	private boolean hasPlayServices() {
		GoogleApiAvailability instance = GoogleApiAvailability.getInstance();

		// A null instance counts as no Play Services.
		return instance != null && instance.isGooglePlayServicesAvailable(activity) == 0;

	}

	private void checkPlayServices() {
		boolean isPlayServicesAvailable = hasPlayServices();
		TdLog.logInfo(this, " step3 hasPlayServices: " + isPlayServicesAvailable);

		if (isPlayServicesAvailable) {
			checkLocationSettings();
		} else {
			// The fallback runs first, so the caller carries on without location while the error
			// dialog is up.
			fallbackAction.run();
			showPlayServicesError(activity);
		}
	}

	/**
	 * requestPermissions needs API 23, but this is reached only when hasFineLocationPermission is
	 * false, which can't happen on API 22 or below. The flags are raised before the system dialog
	 * and cleared in onRequestPermissionsResult, and the callback is registered before the request
	 * so the answer can't be missed.
	 */
	@SuppressLint("NewApi")
	private void requestLocationPermission() {
		activity.awaitingExternalResult = true;

		boolean ignoreNextRestart = true;
		activity.ignoreNextRestart = ignoreNextRestart;

		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		activity.setPermissionCallback((requestCode, permissions1, grantResults) -> onRequestPermissionsResult(requestCode, permissions1, grantResults));
		activity.requestPermissions(permissions, 12345);
	}

	private void onRequestPermissionsResult(int requestCode, String[] permissions1, int[] grantResults) {
		activity.awaitingExternalResult = false;

		boolean ignoreRestart = false;
		activity.ignoreNextRestart = ignoreRestart;

		// A result for any other request code clears the flags without telling the screen.
		if (requestCode == 12345) {
			// An interrupted request delivers an empty result array
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callback.onLocationGranted();
			} else {
				callback.onLocationDenied();
			}
		}
	}

	private void showPlayServicesError(Activity activity) {

		GoogleApiAvailability gaInstance = GoogleApiAvailability.getInstance();

		if (gaInstance != null) {
			int errorCode = gaInstance.isGooglePlayServicesAvailable(activity);
			// Kept in a field so onPause can dismiss it.
			playServicesDialog = gaInstance.getErrorDialog(activity, errorCode, 0);
		}

		if (playServicesDialog != null) {
			playServicesDialog.show();
		} else {
			// Without a Play Services error dialog, fall back to our own alert
			String dialogTitle = SdkCore.sessionListener.getLocalizedString("GOOGLE PLAY SERVICES UNAVAILABLE");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(dialogTitle);

			// add a button
			builder.setPositiveButton(this.activity.getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());

			// create and show the alert dialog
			String noPlayMessage = SdkCore.sessionListener.getLocalizedString("Google Play Services are unavailable. Please install Google Play Services and try again.");
			builder.setMessage(noPlayMessage);
			playServicesDialog = builder.create();
			playServicesDialog.show();
		}
	}

	/**
	 * Offers one "Okay" button that runs onTipOkayClicked; "Not now" or a dismissal runs
	 * onTipDismissed and so the fallback. The title comes from the screen and is stored for
	 * onPause.
	 */
	private void showLocationTip() {
		List<Field2> btns = new ArrayList<>();
		Field2 tip = new Field2();

		tip.title = SdkCore.sessionListener.getLocalizedString("Okay");
		tip.color = "purple";
		tip.image = "icn-ok";
		tip.clickActionListener = this::onTipOkayClicked;

		btns.add(tip);

		alertTitle = callback.getLocationTipTitle();

		String localizedString = SdkCore.sessionListener.getLocalizedString("HERE'S A TIP");
		String message = callback.getLocationTipMessage();
		String notNow = SdkCore.sessionListener.getLocalizedString("Not now");
		activity.showAlert(alertTitle, localizedString, message, notNow, btns, false, this::onTipDismissed);

	}

	/**
	 * Storing pref_location_allowed makes isLocationAllowed true, so later starts skip the tip and
	 * go straight to Play Services.
	 */
	private void onTipOkayClicked(Field2 field) {
		activity.dismissAlert(true);

		if (!SdkUtils.isSdkRuntime())
			SdkCore.putPrefBoolean("pref_location_allowed", true);

		proceedToPlayServices();
	}

	private void proceedToPlayServices() {
		checkPlayServices();
	}

	private void onTipDismissed() {
		fallbackAction.run();
	}

	/**
	 * Runs when no fix came within the timeout: updates are stopped, tracking is resumed and the
	 * fallback runs.
	 */
	private void onLocationTimeout(LocationCallback listener, Runnable fallbackCallback) {
		SdkCore.trackingEnabled = true;
		LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(listener);
		fallbackCallback.run();
		TdLog.logError(this, " location request timed out");
	}

	/**
	 * The callback parameter here is the screen given to requestLocation and shadows the field. A
	 * cached fix goes straight to the session listener, the screen and the success listener.
	 */
	private void handleLastLocation(BaseScreen callback, Runnable successCallback, Runnable fallbackCallback, Runnable startLocationRequest, Location lastLocation) {
		TdLog.logInfo(this, " getLastLocation: " + lastLocation);

		if (lastLocation != null) {
			this.lastLocation = lastLocation;
			SdkCore.sessionListener.updateLocation(this.lastLocation);
			callback.onLocationUpdated(this.lastLocation);

			if (successCallback != null) {
				successCallback.run();
			}

		} else {
			final long startTime = System.currentTimeMillis();
			TdLog.logInfo(this, " requesting location update");
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(0L);

			// Paused until a fix arrives or the timeout fires.
			SdkCore.trackingEnabled = false;

			LocationCallback listener = new LocationCallback() {

				@Override
				public void onLocationResult(LocationResult locationResult) {
					SdkCore.trackingEnabled = true;
					TdLog.logInfo(this, " time: " + (System.currentTimeMillis() - startTime) + " millis, locationResult: " + locationResult);

					if (locationResult == null || locationResult.getLocations().size() == 0) {
						fallbackCallback.run();
						return;
					}

					Location newLocation = locationResult.getLocations().get(0);
					if (newLocation != null) {
						// Clears the pending timeout, and anything else on handler, before
						// delivering; the update request is also removed, so only the first fix is
						// used.
						handler.removeCallbacksAndMessages(null);

						LocationHelper.this.lastLocation = newLocation;
						LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(this);
						SdkCore.sessionListener.updateLocation(LocationHelper.this.lastLocation);
						callback.onLocationUpdated(LocationHelper.this.lastLocation);

						if (successCallback != null) {
							successCallback.run();
						}
					} else {
						fallbackCallback.run();
					}
				}
			};

			LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(locationRequest, listener, null);
			// startLocationRequest and fallbackCallback must be non-null on this path;
			// startLocationRequest runs once the update request is registered.
			startLocationRequest.run();
			handler.postDelayed(() -> onLocationTimeout(listener, fallbackCallback), 5000L);
		}
	}

	/**
	 * Below Android 6 permissions are granted at install, so fine location counts as held.
	 */
	public static boolean hasFineLocationPermission(Context context) {
		return (Build.VERSION.SDK_INT) <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
				(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Same version cut-off; on newer versions the flag stored by the tip decides, and it defaults
	 * to false.
	 */
	public static boolean isLocationAllowed() {
		return (Build.VERSION.SDK_INT) <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
				SdkCore.getPrefBoolean("pref_location_allowed", false);
	}

	/**
	 * Only an alert whose title equals this helper's tip title is dismissed, so other alerts stay
	 * open; the Play Services dialog is dismissed and dropped.
	 */
	public void onPause() {
		if (activity.isAlertShowing()) {
			if (activity.currentAlertTitle != null && alertTitle != null && activity.currentAlertTitle.equals(alertTitle)) {
				TdLog.logInfo(this, " activity PAUSED, dismissing location alert with title: " + alertTitle);
				activity.dismissAlert(false);
			}
		}

		if (playServicesDialog != null && playServicesDialog.isShowing()) {
			playServicesDialog.dismiss();
			playServicesDialog = null;
		}
	}

	public void onResume() {
	}
}
