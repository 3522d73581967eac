/*
 * Main activity that adds an authorization flow to the base activity and reports fixed build and
 * version strings. On each resume it handles any pending deep link and push data, then refreshes
 * device info through SdkCore. startAuthFlow must run before its activity result arrives, because
 * onActivityResult gives the result only to the stored flow.
 */
package com.gardafen.members;

import android.content.Context;
import android.content.Intent;

import app.base2.BaseAppActivity;
import app.ui.DeepLinkHandler;
import appauth.AppAuthAction;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;

public class AppMainActivity
	extends BaseAppActivity
{
	public static final int INITIAL_STATE = 0;
	/**
	 * Set by startAuthFlow and kept so that the later activity result is parsed by the same flow
	 * object; it is null until the first flow starts.
	 */
	private AppAuthAction authFlow;

	@Override
	public void startAuthFlow(final Action action) {
		authFlow = new AppAuthAction(this, action);
		authFlow.startAuthorization();
	}

	@Override
	public String getBuildNumber() {
		return "903";
	}

	@Override
	public String getVersionName(Context context) {
		return "4.7";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 123321 is the request code of the authorization flow
		if (data != null && requestCode == 123321 && authFlow != null) {
			// The flow turns the returned intent into an Action, and the top screen handles it as
			// a field action. A null Action does nothing. Null data, another request code or no
			// flow goes to the base class.
			Action action = authFlow.handleAuthResponse(data);
			if (action != null) {
				navigator.getTopScreen().onFieldAction(action, null);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DeepLinkHandler.handleDeepLink(this, null);
		checkForPushData();
		SdkCore.deviceUtils.refresh();
	}
}
