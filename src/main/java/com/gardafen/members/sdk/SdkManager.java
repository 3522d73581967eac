/*
 * Creates the SDK singleton and, on first creation, wires the shared SdkCore state: screen
 * registry, application context, fonts, debug flag, screen density and data manager. The static
 * getters read from the private Statics holder, and isConfigured reports whether SdkCore has a
 * config, a user and some credential. scheduleJwtRefresh arms a one-shot alarm that later
 * broadcasts to JWTRefreshReceiver.
 */
package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;

import app.ui.TdLog;
import app.res.BoolRes;
import app.res.ScreenRegistry;

import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;

import java.util.HashMap;

/**
 * Main SDK manager.
 */
@SuppressWarnings("unused")
public final class SdkManager {

	private Context context;
	private static SdkManager instance;

	private SdkManager(Context context) {

		RegistrationStatus registrationStatus = RegistrationStatus.TDRegistrationStatusUnknown;
		this.context = context;

	}

	/**
	 * Get a boolean indicating if the sdk is in debug mode.
	 * @return boolean indicating if the sdk is in debug mode
	 */
	public static boolean isDebugMode() {

		return Statics.debugMode;

	}

	/**
	 * @return API key
	 */
	public static String getApiKey() {

		return Statics.apiKey;

	}

	/**
	 * @return client secret
	 */
	public static String getClientSecret() {

		return Statics.clientSecret;

	}

	/**
	 * @return client id
	 */
	public static String getClientId() {

		return Statics.clientId;

	}

	/**
	 * @return string - boolean callback
	 */
	public static StringBoolCallback getStringBoolCallback() {

		return Statics.stringBoolCallback;

	}

	/**
	 * @return map callback
	 */
	public static MapCallback getMapCallback() {

		return Statics.mapCallback;

	}

	/**
	 * @return view - float array callback
	 */
	public static ViewFloatsCallback getViewFloatsCallback() {

		return Statics.viewFloatsCallback;

	}

	/**
	 * @return string map callback
	 */
	public static StringMapCallback getStringMapCallback() {

		return Statics.stringMapCallback;

	}


	public interface StringBoolCallback {

		void onResult(String code, boolean extra);

	}

	public interface MapCallback {

		void onResult(final HashMap map);

	}

	public interface ViewFloatsCallback {

		void onResult(final View view, final float[] coordinates);

	}

	public interface StringMapCallback {

		void onResult(final HashMap<String, String> input);

	}

	private static class Statics {

		private static boolean debugMode;
		private static String apiKey;
		private static String clientSecret;
		private static String clientId;
		private static ViewFloatsCallback viewFloatsCallback;
		private static StringBoolCallback stringBoolCallback;
		private static MapCallback mapCallback;
		private static StringMapCallback stringMapCallback;

	}

	/**
	 * Indicates if the SDK is configured or not.
	 */
	public static boolean isConfigured() {

		// True only when config and currentUser are both set and at least one of jwt or basicAuth
		// is present.
		return SdkCore.config != null && SdkCore.currentUser != null && (SdkCore.config.jwt != null || SdkCore.config.basicAuth != null);

	}

	/**
	 * Different registration possible statuses.
	 */
	public enum RegistrationStatus {
		/** unknown */
		TDRegistrationStatusUnknown,
		/** not registered */
		TDRegistrationStatusNotRegistered,
		/** not valid */
		TDRegistrationStatusNotValid,
		/** registered */
		TDRegistrationStatusRegistered,
	}

	/**
	 * Synchronized so that concurrent first calls run initialize only once. Later calls ignore ctx
	 * and return the existing instance.
	 */
	public static synchronized SdkManager getInstance(Context ctx) {

		if (instance == null) {

			instance = new SdkManager(ctx.getApplicationContext());

			initialize(ctx.getApplicationContext());

		}

		return instance;

	}

	/**
	 * The order matters: appContext must be assigned before loadFonts, which reads it. An existing
	 * sdkHelper is kept rather than replaced.
	 */
	private static void initialize(Context ctx) {

		final Context ctxDeref = ctx.getApplicationContext();

		if (ctxDeref == null) {

			return;

		}

		if (SdkCore.sdkHelper == null) {

			SdkCore.sdkHelper = new ScreenRegistry();

		}

		SdkCore.appContext = ctxDeref;

		SdkCore.loadFonts();

		final Resources resources = ctxDeref.getResources();

		SdkCore.debugMode = resources.getBoolean(BoolRes.debugFlag);
		// Mirrors the resource flag so that isDebugMode returns the same value as
		// SdkCore.debugMode.
		Statics.debugMode = SdkCore.debugMode;
		SdkCore.density = resources.getDisplayMetrics().density;

		final DataManager dataHandler = DataManager.getInstance();

		SdkCore.sessionManager = dataHandler;

	}

	/**
	 * Sets a wakeup alarm 1,200,000 ms (20 minutes) of elapsed realtime ahead. Because the
	 * PendingIntent always uses request code 0 and the same intent, calling this again replaces
	 * the pending alarm instead of adding a second one.
	 */
	public void scheduleJwtRefresh() {

		if (context == null) {

			return;

		}

		TdLog.logInfo(this, "setting JDT refresh timer");

		final Intent intent = new Intent(context, JWTRefreshReceiver.class);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// refresh after 20 minutes
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000L, pendingIntent);

	}

}
