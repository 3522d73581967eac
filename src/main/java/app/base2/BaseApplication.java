package app.base2;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import app.api.ApiClient;

import com.activeandroid.ActiveAndroid;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkManager;
import com.gardafen.members.sdk.utils.SdkUtils;

/**
 * Sets up the app's shared state when the process starts.
 */
public class BaseApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		initAppState(this);
	}

	/**
	 * Where an app puts its own parts (such as the session listener) in place; it runs once, before
	 * the server client is made.
	 */
	protected void initDependencies() {
	}

	/**
	 * Preferences, the database, screen density, the SDK core, the app's own parts and the server
	 * client. A service or receiver started in a fresh process calls this before it uses any of
	 * them.
	 */
	public static synchronized void initAppState(Context context) {
		Context app = context.getApplicationContext();
		if (SdkCore.prefs == null) {
			SdkCore.prefs = SdkUtils.getSdkPreferences(app);
			SdkCore.prefsEditor = SdkCore.prefs.edit();
			ActiveAndroid.initialize(app);
		}
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		SdkCore.defaultFontSize = metrics.density;
		SdkCore.currentFontSize = metrics.scaledDensity;
		SdkManager.getInstance(app);
		if (SdkCore.sessionListener == null && app instanceof BaseApplication) {
			((BaseApplication) app).initDependencies();
		}
		if (SdkCore.config == null) {
			SdkCore.config = ApiClient.getInstance(app, SdkCore.sessionListener.getPrimaryKey());
		}
	}
}
