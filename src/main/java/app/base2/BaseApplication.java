package app.base2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import app.api.ApiClient;

import com.activeandroid.ActiveAndroid;

import com.gardafen.members.R;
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
		// the channels the app's notifications are posted on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notifications = app.getSystemService(NotificationManager.class);
			notifications.createNotificationChannel(new NotificationChannel("NOTIFICATION_CHANNEL_ID_GENERAL", app.getString(R.string.channel_general), NotificationManager.IMPORTANCE_HIGH));
			notifications.createNotificationChannel(new NotificationChannel("NOTIFICATION_CHANNEL_ID_USER_SESSION", app.getString(R.string.channel_user_session), NotificationManager.IMPORTANCE_HIGH));
			NotificationChannel ring = new NotificationChannel("NOTIFICATION_CHANNEL_ID_RING", app.getString(R.string.channel_ring), NotificationManager.IMPORTANCE_HIGH);
			ring.setSound(Uri.parse("android.resource://" + app.getPackageName() + "/raw/phone_ring"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
			notifications.createNotificationChannel(ring);
		}
	}
}
