/*
 * Adjusts the settings screen around the base bind. It titles the PIN button by fingerprint
 * support, appends a demo mode button when debug options are shown, fills the version label and
 * hooks the rate button to a feedback dialog. The demo state lives in demoModeEnabled: it is
 * loaded from preferences when the button is added and written back when toggled.
 * refreshDemoModeButton shows that state as ON or OFF and wires the button to the demo dialog.
 * Both dialogs use the activity's shared dialog layout and add their choices as radio buttons, and
 * each choice dismisses the dialog before acting.
 */
package app.screens;

import app.base.BaseScreen;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ActionButtonView;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.OnActionListener;

import app.api.ApiClient;
import app.res.AssetRes;
import app.res.BoolRes;
import app.ui.ColorHelper;
import app.ui.FontStyles;
import com.gardafen.members.sdk.utils.SdkUtils;

public final class SettingsScreen extends BaseScreen {

	private Field2 pinTouchIdField;
	/**
	 * Set only when the base bind produced an ActionButtonView named demoModeButton;
	 * refreshDemoModeButton does nothing while it is null.
	 */
	private ActionButtonView demoModeView;
	/**
	 * Read from the demo_mode_enabled preference only in the bind that adds the button; otherwise
	 * it keeps its current value.
	 */
	private boolean demoModeEnabled;

	/**
	 * The previous last field loses the TDFieldOptionIsLast flag and the new button gets it, so
	 * the appended button is marked last.
	 */
	private void addDemoModeButton()
	{
		if (screen.fields.size() > 0)
		{
			Field2 field = screen.fields.get(screen.fields.size() - 1);
			if (field != null && field.params.contains("TDFieldOptionIsLast"))
				field.params.remove("TDFieldOptionIsLast");
		}

		Field2 demoModeField = new Field2();
		demoModeField.params.add("TDFieldOptionIsLast");
		demoModeField.name = "demoModeButton";
		demoModeField.title = SdkCore.sessionListener.getLocalizedString("Demo Mode");
		demoModeField.type = "settingsButton";
		demoModeField.screen = screen;
		screen.fields.add(demoModeField);
	}

	private void showDemoDialog()
	{
		// The dialog is shown before its message, button and group views are looked up.
		Dialog dlg = activity.createDialog();
		dlg.show();

		TextView message = (TextView) dlg.findViewById(AssetRes.dialogMessage);

		String messageString = SdkCore.sessionListener.getLocalizedString("Share the below params with someone using the Video Demo App.");
		messageString += "\n\n";
		messageString += SdkCore.sessionListener.getLocalizedString("Server: %s", ApiClient.baseUrl);
		messageString += "\n";

		String username;
		// The username is empty when getUser returns null, so the message and the shared link can
		// still be built.
		if (SdkCore.sdkHelper.getUser() != null)
		{
			username = SdkCore.sdkHelper.getUser().getUsername();
		}
		else
		{
			username = "";
		}

		messageString += SdkCore.sessionListener.getLocalizedString("Username: %s", username);

		message.setText(messageString);
		message.setGravity(Gravity.CENTER_HORIZONTAL);

		// The first choice offers the opposite of the current state, e.g. "Turn OFF" while demo
		// mode is on.
		String optionString = SdkCore.sessionListener.getLocalizedString(!demoModeEnabled ? "Turn ON" : "Turn OFF");

		TextView cancelbutton = (TextView) dlg.findViewById(AssetRes.dialogCancelButton);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.dismissDialog();
			}
		});

		RadioGroup rg = (RadioGroup) dlg.findViewById(AssetRes.dialogOptionsGroup);

		final RadioButton rb0 = SdkUtils.createRadioButton(activity);
		rb0.setText(optionString);
		rb0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.dismissDialog();
				// Toggles the state, persists it, then redraws the button's ON/OFF label.
				demoModeEnabled = !demoModeEnabled;
				SdkCore.putPrefBoolean("demo_mode_enabled", demoModeEnabled);
				refreshDemoModeButton();
			}
		});
		rg.addView(rb0);

		final RadioButton rb1 = SdkUtils.createRadioButton(activity);
		rb1.setText(SdkCore.sessionListener.getLocalizedString("Send Demo Credentials"));
		rb1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.dismissDialog();

				// Only the username is URI-encoded; the server URL is appended as it is.
				String fullUrl = "videodemo://demo/?server=" + ApiClient.baseUrl + "&username=" + Uri.encode(username);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, fullUrl);
				sendIntent.setType("text/plain");
				activity.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
			}
		});
		rg.addView(rb1);
	}


	private void showRateDialog()
	{
		Dialog dlg = activity.createDialog();
		dlg.show();

		TextView message = (TextView) dlg.findViewById(AssetRes.dialogMessage);
		// The session listener's primary key is formatted into the prompt.
		message.setText(SdkCore.sessionListener.getLocalizedString("Are you loving %s", SdkCore.sessionListener.getPrimaryKey()));
		FontStyle.setFont(message, FontStyles.mediumFont().withMediumBodySize(activity));

		TextView cancelbutton = (TextView) dlg.findViewById(AssetRes.dialogCancelButton);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.dismissDialog();
			}
		});

		RadioGroup rg = (RadioGroup) dlg.findViewById(AssetRes.dialogOptionsGroup);

		final RadioButton rb0 = SdkUtils.createRadioButton(activity);
		rb0.setText(SdkCore.sessionListener.getLocalizedString("Love it!"));
		rb0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.dismissDialog();
				// Each choice is turned into an Action and sent through onFieldAction, the same
				// path a field action takes: this one by type with an empty value, the other two
				// as named screens.
				Action act = new Action();
				act.type = "gardafenAppStore";
				act.value = "";
				SettingsScreen.this.onFieldAction(act, null);
			}
		});
		rg.addView(rb0);

		final RadioButton rb1 = SdkUtils.createRadioButton(activity);
		rb1.setText(SdkCore.sessionListener.getLocalizedString("I have questions"));
		rb1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.dismissDialog();
                Action btnAction = new Action();
                btnAction.type = "screen";
                btnAction.value = "SettingsRateQuestions";
                SettingsScreen.this.onFieldAction(btnAction, null);
			}
		});
		rg.addView(rb1);

		final RadioButton rb2 = SdkUtils.createRadioButton(activity);
		rb2.setText(SdkCore.sessionListener.getLocalizedString("Not really"));
		rb2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.dismissDialog();
                Action btnAction = new Action();
                btnAction.type = "screen";
                btnAction.value = "SettingsRateNotReally";
                SettingsScreen.this.onFieldAction(btnAction, null);
			}
		});
		rg.addView(rb2);
	}


	
	@Override
	public void bindScreen(Screen act) {

		// The title depends only on whether fingerprint use is available on the device.
		pinTouchIdField = Field2.getFieldByName(act.fields, "pinTouchIdButton");
		if (pinTouchIdField != null)
		{
			if (SdkUtils.canUseFingerprint(activity))
			{
				pinTouchIdField.title = "Fingerprint & PIN";
			}
			else
			{
				pinTouchIdField.title = "PIN";
			}
		}

		// The button is added at most once: the name check prevents a second copy on rebind, and
		// either the hide-debug flag or the demo-disabled check can block it.
		if (Field2.getFieldByName(act.fields, "demoModeButton") == null  &&
				activity.getResources().getBoolean(BoolRes.hideDebugOptions) == false &&
				SdkUtils.isDemoModeDisabled(activity) == false)
		{
			demoModeEnabled = SdkCore.getPrefBoolean("demo_mode_enabled", false);
			addDemoModeButton();
		}

		// Views exist only after the base populate, so every views lookup comes after it.
		super.bindScreen(act);

		if (views.containsKey("demoModeButton") && views.get("demoModeButton") instanceof ActionButtonView)
		{
			demoModeView = (ActionButtonView) views.get("demoModeButton");
		}
		// Called even when no demo view exists, in which case it returns at once.
		refreshDemoModeButton();

		View _tv = views.get("versionLabel");
		if (_tv != null && _tv instanceof FormTextLabelTextView)
		{
			FormTextLabelTextView tv = (FormTextLabelTextView) _tv;
			// The build number and server URL are appended only when debug options are shown and
			// the code is not running as the SDK runtime, e.g. " (123) - " followed by the URL.
			String serverStr = (activity.getResources().getBoolean(BoolRes.hideDebugOptions) || SdkUtils.isSdkRuntime())? "" : " (" + activity.getBuildNumber() + ") - " + ApiClient.baseUrl;
			tv.setText(SdkCore.sessionListener.getLocalizedString("Version %s", activity.getVersionName(activity) + serverStr));
		}

		Field2 rateField = Field2.getFieldByName(act.fields, "rateButton");
		if (rateField != null)
		{
			View rateFieldView = rateField.view;
			// The rate listener is attached only when the base bind gave the rate field an
			// ActionButtonView.
			if (rateFieldView != null && rateFieldView instanceof ActionButtonView)
			{
				rateField.setOnActionListener(new OnActionListener() {
					@Override
					public void onAction(Field2 field) {
						showRateDialog();
					}
				});
			}
		}
	}	
	
	@Override
	public void refreshScreen() 
	{
		super.refreshScreen();
	}

	private void refreshDemoModeButton()
	{
		if (demoModeView == null)
		{
			return;
		}

		// The click listener is reassigned on every refresh, replacing the earlier one.
		demoModeView.getField().clickActionListener = new OnActionListener() {
			@Override
			public void onAction(Field2 field) {
				showDemoDialog();
			}
		};


		// Both states use the same light gray; only the label differs.
		int color = ColorHelper.getNamedColor(activity, "lightGray");
		if (demoModeEnabled == true)
		{
			demoModeView.setOptionText("ON", color, true);
		}
		else
		{
			demoModeView.setOptionText("OFF", color, true);
		}
	}
}
