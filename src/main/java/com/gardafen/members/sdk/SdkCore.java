/*
 * Holds the process-wide SDK state as static fields (context, preferences, user, fonts, colours)
 * and sends Matomo analytics built from it. The preference getters fall back to the supplied
 * default while prefs is null. The setters do nothing while prefsEditor is null, and otherwise
 * commit synchronously. Every tracking call goes through getPiwikTracker, which lazily builds a
 * single tracker from ApiClient.baseUrl and a site id held in resources. appContext and sdkHelper
 * must be set, as SdkManager.initialize does, before fonts, the tracker or the feature list are
 * used.
 */
package com.gardafen.members.sdk;

import app.base.BaseScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.api.ApiClient;
import app.api.FieldsUpdateEvent;
import app.ui.FieldWidget;
import app.ui.PiwikEvent;
import app.ui.TdLog;
import app.res.IdRes;
import app.res.ScreenRegistry;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationHelper;
import com.gardafen.members.sdk.utils.PromptAction;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.TrackingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

@SuppressWarnings("unused")
public final class SdkCore {

	static int pendingCount = 0;
	private static SdkCore instance;
	public static ScreenRegistry sdkHelper;
	public static Context appContext;
	public static Tracker piwikTracker;

	public static boolean isReady;
	public static boolean isLoggedIn;

	public static HashMap<String, String> extraParams = new HashMap<>(); 

	/**
	 * Persistent dimensions that buildTracker adds to every screen view and tracking event.
	 * Nothing in this class removes entries, so a value stays until the same key is overwritten.
	 */
	private static final Map<Integer, String> customDimensions = new HashMap<>();
	/**
	 * Dimensions gathered by trackPiwikEvent. They carry over between calls and are cleared only
	 * after an event whose clearDimensions flag is true. A dimension set by one trigger is
	 * therefore also sent with later triggers.
	 */
	private static final Map<Integer, String> eventDimensions = new HashMap<>();

	public static float currentFontSize;
	public static float defaultFontSize;

	static Integer cachedInteger = null;
	public static float cachedScale = -1.0f;

	public static Integer cachedIntegerI = null;
	public static Integer cachedIntegerJ = null;
	public static Integer cachedIntegerK = null;
	public static Integer cachedIntegerL = null;
	public static Integer cachedIntegerM = null;

	public static long lastEventTime = -1;

	public static User currentUser;
	public static ApiClient config;
	public static String userToken = "";
	public static int currentIndex = -1;

	public static boolean isRooted = false;
	public static View rootView;
	public static Typeface effraLight;
	public static Typeface effraLightItalic;
	public static Typeface effra;
	public static Typeface effraItalic;
	public static Typeface effraMedium;
	public static Typeface effraMediumItalic;
	public static Typeface effraBold;
	public static Typeface effraBoldItalic;
	static FieldsUpdateEvent apiClient;

	public static boolean debugMode;
	public static boolean isEnabled;
	public static String authToken;

	public static SharedPreferences prefs;

	public static AppSdk sessionListener;
	public static DataManager sessionManager;
	public static BackgroundDownloader deviceUtils;
	public static SharedPreferences.Editor prefsEditor;
	public int counter;

	public static boolean trackingEnabled = true;
	public static boolean isVideoMode;
	public static float density;

	public static Integer primaryColor;
	public static Integer secondaryColor;
	public static Integer tertiaryColor;
	public static Integer errorColor;
	public static Integer errorTextColor;
	public static Integer greenColor;
	public static Integer lightBlueColor;

	/**
	 * Each construction overwrites the shared instance, so a direct `new SdkCore()` replaces the
	 * one getInstance returns.
	 */
	public SdkCore() {
		instance = this;
	}

	/**
	 * This method is not synchronized, so two threads calling it first can each create an
	 * instance; the later constructor call wins.
	 */
	public static SdkCore getInstance() {
		if (instance == null) {
			instance = new SdkCore();
		}

		return instance;
	}

	public static Context getContext() {

		return appContext;

	}

	/**
	 * Builds a sorted, comma-separated feature string for custom dimension 3. For example, a user
	 * with a PIN and fingerprint and a font ratio of 1 yields "fingerprint, font_size_1.00, pin".
	 * The sort is lexical, and the brackets from List.toString are stripped.
	 */
	public static String getActiveFeatures() {

		List<String> features = new ArrayList<>();

		// add the geofencing feature if both the geofencing setting is enabled AND the location permission is granted
		final boolean locationPermissionSet = getPrefBoolean("pref_location_allowed", false);
		final boolean geofencingEnabled = getPrefBoolean("pref_monitoring_location_enabled", false);

		if (locationPermissionSet && geofencingEnabled) {

			features.add("geofencing");

		}
		
		if (currentUser != null) {

			// Fingerprint is reported only when a PIN exists; a fingerprint setting without a PIN
			// adds nothing.
			if (currentUser.pin != null) {

				features.add("pin");

				if (currentUser.getFingerprintSI()) {

					features.add("fingerprint");

				}
			}
		}

		// This is checked independently of the geofencing preferences, so "location" can appear
		// without "geofencing".
		if (LocationHelper.hasFineLocationPermission(appContext)) {

			features.add("location");

		}

		if (isRooted) {

			features.add("root");

		}

		if (isScreenReaderEnabled()) {

			features.add("voice_assistant");

		}

		// The ratio is formatted with the default locale, so the decimal separator can be a comma.
		// A defaultFontSize of 0 gives "Infinity" or "NaN" through float division.
		features.add("font_size_" + String.format("%.2f", currentFontSize / defaultFontSize));

		Collections.sort(features);

		return features.toString().replace("[", "").replace("]", "");

	}

	/**
	 * Get the piwik visitor ID of the Tracker.
	 *
	 * @return The piwik visitor ID, or null if no tracker is available.
	 */
	public static String getVisitorId() {

		Tracker tracker = getPiwikTracker();
		return tracker != null ? tracker.getVisitorId() : null;

	}

	/**
	 * Like the three getters below, this returns def unchanged until prefs has been assigned.
	 */
	public static float getPrefFloat(String key, float def) {

		return prefs != null ? prefs.getFloat(key, def) : def;

	}

	public static long getPrefLong(String key, long def) {

		return prefs != null ? prefs.getLong(key, def) : def;

	}

	public static String getPrefString(String key, String def) {

		return prefs != null ? prefs.getString(key, def) : def;

	}

	public static boolean getPrefBoolean(String key, boolean def) {
		
		return prefs != null ? prefs.getBoolean(key, def) : def;

	}

	/**
	 * Synchronized so that concurrent callers share one tracker. Any exception, such as a null
	 * appContext or baseUrl, is logged and returns null while leaving piwikTracker null, so the
	 * next call tries again. A base of "host/api" becomes "host/api/piwik/piwik.php".
	 */
	private static synchronized Tracker getPiwikTracker() {

		if (piwikTracker != null) {

			return piwikTracker;

		}

		try {

			String url = ApiClient.baseUrl;

			if (!url.endsWith("/")) {

				url += "/";

			}

			url += "piwik/piwik.php";

			final int siteId = appContext.getResources().getInteger(IdRes.piwikSiteId);

			TdLog.logInfo(SdkCore.class, "setting piwik , url:" + url + " ,siteId: " + siteId);

			piwikTracker = new TrackerBuilder(url, siteId,"Android Tracker").build(Matomo.getInstance(appContext));

			return piwikTracker;

		} catch (Exception e) {

			TdLog.logError(SdkCore.class, "Piwik url is malformed: " + e);

			return null;

		}

	}

	/**
	 * Touch exploration serves as the signal for an active screen reader; without a context the
	 * method reports false.
	 */
	public static boolean isScreenReaderEnabled() {

		if (appContext == null) {

			return false;

		}

		final AccessibilityManager manager = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return manager.isTouchExplorationEnabled();
	}



	/**
	 * Each face is created only while its field is null, so repeated calls reuse the loaded fonts.
	 * appContext must already be set.
	 */
	public static void loadFonts() {

		if (effraLight == null) {

			effraLight = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");

		}

		if (effraLightItalic == null) {

			effraLightItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");

		}

		if (effra == null) {

			effra = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");

		}

		if (effraItalic == null) {

			effraItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");

		}
		if (effraMedium == null) {

			effraMedium = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");

		}
		if (effraMediumItalic == null) {

			effraMediumItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");

		}
		if (effraBold == null) {

			effraBold = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");

		}
		if (effraBoldItalic == null) {

			effraBoldItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");

		}

	}

	/**
	 * commit writes synchronously, so the removal is on disk when the method returns.
	 */
	public static void removePref(String key) {

		if (prefsEditor == null) {

			return;

		}

		prefsEditor.remove(key).commit();

	}

	/**
	 * Looks up the screen's "screenTracking" object by the action's value. A missing key yields
	 * null, which trackPiwikEvent ignores.
	 */
	public static void trackScreen(Screen screen, PromptAction action, BaseScreen uiScreen) {

		Object formData = SdkUtils.getScreenDataValue(screen, "screenTracking");
		if (!(formData instanceof JSONObject)) {

			// no more processing possible
			return;

		}

		JSONObject on = ((JSONObject) formData).optJSONObject(action.getValue());

		trackPiwikEvent(on, "screenTrigger", action.toString(), uiScreen.views);

	}

	public static void putPrefFloat(String key, float value) {

		if (prefsEditor == null) {

			return;

		}

		prefsEditor.putFloat(key, value).commit();

	}

	public static void putPrefLong(String key, long value) {

		if (prefsEditor == null) {

			return;

		}

		prefsEditor.putLong(key, value).commit();

	}

	public static void putPrefString(String key, String value) {

		if (prefsEditor == null) {

			return;

		}

		prefsEditor.putString(key, value).commit();

	}

	public static void putPrefBoolean(String key, boolean value) {

		if (prefsEditor == null) {

			return;

		}

		prefsEditor.putBoolean(key, value).commit();

	}

	/**
	 * trackingData is a JSON object string whose keys are dimension numbers, e.g. {"5":"gold"}
	 * sets dimension 5 to "gold". Keys that parse to -1 and null values are skipped. Malformed
	 * JSON is swallowed, which drops all user dimensions for this event.
	 */
	private static void addTrackingData(TrackHelper tracker) {

		if (currentUser != null && currentUser.trackingData != null) {

			try {

				final JSONObject dimensions = new JSONObject(currentUser.trackingData);
				final Iterator<String> iterator = dimensions.keys();

				while (iterator.hasNext()) {

					final String key = iterator.next();
					final int intKey = SdkUtils.parseIntOrDefault(key);
					final Object value = dimensions.opt(key);

					if (intKey == -1 || value == null) {

						continue;

					}

					tracker.dimension(intKey, value.toString());

				}

			} catch (Exception e) {
				/* no need to handle this here */

			}

		}

	}

	/**
	 * Sets a persistent custom dimension with the given key/value pair.
	 *
	 * @param key   The key of the custom dimension.
	 * @param value The value of the custom dimension.
	 */
	public static void setCustomDimension(final int key, final String value) {

		customDimensions.put(key, value);

	}

	/**
	 * Creates a fresh builder per call with fixed dimensions 2 (platform), 3 (features) and 4
	 * (package). The persistent custom dimensions follow, then the user's tracking data.
	 */
	private static TrackHelper buildTracker() {

		final TrackHelper tracker = TrackHelper.track()
				.dimension(2, "android") // add platform custom dimension
				.dimension(3, getActiveFeatures()) // append the enabled features as custom dimension
				.dimension(4, appContext.getPackageName()); // insert the app bundle as custom dimension

		// add custom dimensions
		for (int i : customDimensions.keySet()) {

			tracker.dimension(i, customDimensions.get(i));

		}

		addTrackingData(tracker);

		return tracker;

	}

	/**
	 * sdkHelper.update() runs before anything else, so sdkHelper must be non-null. Note that
	 * event() takes category first, then action.
	 */
	static void sendTrackingEvent(String action, String category, String label) {

		sdkHelper.update();

		final Tracker piwik = getPiwikTracker();

		if (piwik != null) {

			buildTracker().event(category, action).name(label).with(piwik);

		}

	}

	/**
	 * For each configured dimension, a literal value wins over a field name. A field name is
	 * resolved against the screen's views and used only when that view is a FieldWidget with a
	 * non-null value. This path uses a bare builder, so none of the fixed, custom or user
	 * dimensions from buildTracker are attached.
	 */
	private static void trackPiwikEvent(JSONObject eventObject, String triggerType, String trigger, HashMap<String, View> fieldViews) {

		if (eventObject == null) {

			return;
		}

		JSONObject event = eventObject.optJSONObject("piwikEvent");

		if (event == null) {

			return;
		}

		final PiwikEvent piwikEvent = PiwikEvent.Companion.fromJson(event);

		TdLog.logInfo(SdkCore.class, triggerType + ": " + trigger + ", event: " + piwikEvent);

		TrackHelper builder = TrackHelper.track();

		final Tracker piwik = getPiwikTracker();

		// The event has already been logged by this point, so a log entry does not prove the hit
		// was sent.
		if (piwik == null) {

			return;

		}

		for (PiwikEvent.PiwikDimension d : piwikEvent.getDimensions()) {

			if (!d.getValue().isEmpty()) {

				eventDimensions.put(d.getId(), d.getValue());
				TdLog.logInfo(SdkCore.class, "piwik event. Setting event value dimension id: " + d.getId() + ", value: " + d.getValue());

			} else if (!d.getFieldName().isEmpty()) {

				View fieldView = fieldViews.get(d.getFieldName());

				if (!(fieldView instanceof FieldWidget)) {

					continue;

				}

				Object value = ((FieldWidget) fieldView).getFieldValue();

				if (value != null) {

					eventDimensions.put(d.getId(), value.toString());
					TdLog.logInfo(SdkCore.class, "piwik event. Setting event fieldValue dimension id: " + d.getId() + ", value: " + value.toString());

				}
			}
		}

		for (int i : eventDimensions.keySet()) {

			builder.dimension(i, eventDimensions.get(i));

		}

		// sending event
		builder.event(piwikEvent.getCategory(), piwikEvent.getAction()).name(piwikEvent.getEvent()).with(piwik);

		// Clearing happens only after sending, so the current event still carries every
		// accumulated dimension.
		if (piwikEvent.getClearDimensions()) {

			eventDimensions.clear();

		}

	}

	/**
	 * Like sendTrackingEvent, this needs sdkHelper set and silently skips when no tracker can be
	 * built.
	 */
	static void trackScreenView(String screenName) {

		sdkHelper.update();

		final Tracker piwik = getPiwikTracker();

		if (piwik != null) {

			buildTracker().screen(screenName).with(piwik);

		}

	}

	/**
	 * Reads the action's "actionTracking" object keyed by the event value; missing data at any
	 * level ends the call without tracking.
	 */
	public static void trackAction(final Action action, final TrackingEvent event, final BaseScreen baseScreen) {

		final JSONObject formData = action.data;

		if (formData == null) {

			return;

		}

		final JSONObject actionTracking = formData.optJSONObject("actionTracking");

		if (actionTracking == null) {

			return;

		}

		final JSONObject on = actionTracking.optJSONObject(event.getValue());

		trackPiwikEvent(on, "actionTrigger", event.toString(), baseScreen.views);


	}

	/**
	 * Asks the tracker to send its queued hits now; this also builds the tracker if none exists
	 * yet.
	 */
	public static void dispatchPending() {

		final Tracker piwik = getPiwikTracker();

		if (piwik != null) {

			piwik.dispatch();

		}

	}

}
