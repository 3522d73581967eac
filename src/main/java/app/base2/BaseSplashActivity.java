package app.base2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ui.DeepLinkHandler;

import com.gardafen.members.sdk.SdkCore;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The launcher: hands over to the main activity, with whatever the launching intent carried
 * (such as the data of a tapped notification).
 */
public class BaseSplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SdkCore.sessionListener == null) {
			BaseApplication.initAppState(this);
		}
		// a link that opened the app: its params (mobile_url, mobile_launch_screen_name, action_type) wait
		// for the main activity, which opens the link on resume
		Uri link = getIntent() == null ? null : getIntent().getData();
		if (link != null && link.isHierarchical()) {
			HashMap<String, String> params = new HashMap<>();
			for (String name : link.getQueryParameterNames()) {
				params.put(name, link.getQueryParameter(name));
			}
			DeepLinkHandler.saveDeepLinkParams(new JSONObject(params).toString());
		}
		Intent main = new Intent(this, SdkCore.sessionListener.getMainActivityClass());
		if (getIntent() != null && getIntent().getExtras() != null) {
			main.putExtras(getIntent().getExtras());
		}
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(main);
		finish();
	}
}
