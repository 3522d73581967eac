package app.base2;

import android.content.Intent;
import android.net.Uri;

import app.base.BaseScreen;
import app.ui.DeepLinkHandler;
import app.ui.TdLog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * The main activity as an app runs it: sign-in through the browser, pushes that
 * opened the app, and deep links.
 */
public class BaseAppActivity extends MainActivity implements DeepLinkHandler.DeepLinkController
{
	/**
	 * Opens the authorization page the action names in the browser.
	 */
	public void startAuthFlow(Action action) {
		if (action == null || action.value == null) {
			return;
		}
		awaitingExternalResult = true;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.value)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		awaitingExternalResult = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A tapped notification starts the app with the push's data: its text and payload are shown
	 * as an alert once, then dropped from the intent.
	 */
	public void checkForPushData() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		String text = intent.getStringExtra("text");
		String payload = intent.getStringExtra("payload_add");
		if (text == null) {
			return;
		}
		intent.removeExtra("text");
		intent.removeExtra("payload_add");
		JSONObject payloadJson = null;
		if (payload != null) {
			try {
				payloadJson = new JSONObject(payload);
			}
			catch (Exception e) {
				TdLog.logError(this, "push payload is not JSON: " + e.getMessage());
			}
		}
		showPushAlert(text, payloadJson);
	}

	@Override
	public boolean isNavigating() {
		return navigator.isBusy();
	}

	@Override
	public boolean isLoggedIn() {
		return SdkCore.isLoggedIn;
	}

	/**
	 * Runs the link's action on the screen on top.
	 */
	@Override
	public void openAction(String actionType, JSONObject params, boolean fromDeepLink) {
		BaseScreen top = navigator.getTopScreen();
		if (top == null) {
			return;
		}
		Action action = new Action();
		action.type = actionType;
		action.value = params.optString("mobile_url");
		action.data = params;
		top.onFieldAction(action, null);
	}

	@Override
	public String getDefaultScreen() {
		for (Screen s : SdkCore.sdkHelper.items) {
			if (s.params.contains(Screen.TDScreenOptionIsHome)) {
				return s.name;
			}
		}
		return null;
	}
}
