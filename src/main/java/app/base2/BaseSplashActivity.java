package app.base2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gardafen.members.sdk.SdkCore;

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
		Intent main = new Intent(this, SdkCore.sessionListener.getMainActivityClass());
		if (getIntent() != null && getIntent().getExtras() != null) {
			main.putExtras(getIntent().getExtras());
		}
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(main);
		finish();
	}
}
