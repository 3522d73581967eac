/*
 * Drives a settings screen with a PIN switch, an optional fingerprint switch and a change-PIN
 * button. Toggling a switch does not commit anything directly. It stores a pair of Runnables in
 * pendingConfirmAction and pendingCancelAction, then opens the PIN entry modal. The modal's
 * delegate runs the confirm action on finish; on hide it resyncs the PIN switch and runs the
 * cancel action. Each Runnable clears both fields, a later toggle overwrites them, and
 * setCheckedSilently puts switches back without re-entering the toggle handlers.
 */
package app.screens;

import app.base.BaseScreen;
import app.base.PinEntryScreen;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.SwitchCell;

public final class PinSettingsScreen extends BaseScreen
{
	// Track switch cell views
	private SwitchCell pinSwitch;
	/**
	 * Stays null when the bound screen has no "touchIDSwitch" view, which is why every use is
	 * null-checked.
	 */
	private SwitchCell fingerprintSwitch;
	/**
	 * Visible only while the current user has a PIN.
	 */
	private CallToActionView changeButton;
	
	// Track fingerprint support
	private boolean fingerprintSupported;
	/**
	 * Definition of the "touchIDSwitch" field. Its text and first option are set before the base
	 * bind, and its view is read after it.
	 */
	private Field2 fingerprintField;
	
	// Track pending pin setups from switch toggle
	private Runnable pendingCancelAction;
	/**
	 * Always set together with pendingCancelAction. A non-null cancel action marks a toggle as
	 * still waiting on the PIN modal.
	 */
	private Runnable pendingConfirmAction;
	
	// Pin screen callbacks shared by the verify and setup screens
	private PinEntryScreen.PinScreenDelegate pinScreenListener = new PinEntryScreen.PinScreenDelegate()
	{
		@Override
		public void onFinish()
		{
			if (pendingConfirmAction != null)
				pendingConfirmAction.run();
		}
		
		@Override
		public void onHidden()
		{
			// When the confirm action has already cleared the pending pair, syncPinSwitch reflects
			// the saved PIN. Otherwise syncPinSwitch returns early, and the pending cancel action
			// restores the switches.
			syncPinSwitch();
			
			if (pendingCancelAction != null)
				pendingCancelAction.run();
		}
		
		@Override
		public void onLogOut() {}
	};
	
	// Open change pin screen when change pin button is clicked
	private void showChangePinScreen()
	{
		// Uses its own delegate that only dismisses the modal, so no pending actions are involved.
		// If no "SettingsPinScreen" definition exists, nothing is shown.
		PinEntryScreen pinScreen = new PinEntryScreen();
		
		Screen pinScreenData = SdkCore.sdkHelper.findByName("SettingsPinScreen");
		pinScreen.screen = pinScreenData;
		if (pinScreenData == null)
			return;
		
		pinScreenData.delegate = new PinEntryScreen.PinScreenDelegate()
		{
			@Override
			public void onFinish() { activity.navigator.dismissModal(); }
			
			@Override
			public void onHidden() {}
			
			@Override
			public void onLogOut() {}
		};
		
		pinScreen.changingPin = true;
		navigator.showModal(pinScreen, null);
	}
	
	private void showPinVerifyScreen()
	{
		PinEntryScreen pinScreen = new PinEntryScreen();
		
		Screen pinScreenData = SdkCore.sdkHelper.findByName("SettingsPinScreen");
		pinScreen.screen = pinScreenData;
		if (pinScreenData == null)
			return;
		
		pinScreenData.delegate = pinScreenListener;
		
		// showPinVerifyScreen and showPinSetupScreen differ only in the flag they set:
		// fromAuthorization here, pinReset there. Both route the result through pinScreenListener.
		pinScreen.fromAuthorization = true;
		navigator.showModal(pinScreen, null);
	}
	
	private void showPinSetupScreen()
	{
		PinEntryScreen pinScreen = new PinEntryScreen();
		
		Screen pinScreenData = SdkCore.sdkHelper.findByName("SettingsPinScreen");
		pinScreen.screen = pinScreenData;
		if (pinScreenData == null)
			return;
		
		pinScreenData.delegate = pinScreenListener;
		
		// a new PIN, typed twice
		pinScreen.pinReset = true;
		navigator.showModal(pinScreen, null);
	}
	
	// Fingerprint switch
	private void onFingerprintToggled(boolean isChecked)
	{
		// When MainActivity.fingerprintAvailable is false, the toggle returns without any PIN step
		// and without changing the saved fingerprint setting.
		if (!MainActivity.fingerprintAvailable)
			return;
		
		// Turning fingerprint off needs the PIN verified first. Confirming saves the flag as
		// false; cancelling turns the switch back on.
		if (!isChecked)
		{
			// Disable fingerprint functionality
			
			// Verify pin to disable
			pendingConfirmAction = new Runnable()
			{
				public void run()
				{
					if (fingerprintSwitch != null)
						fingerprintSwitch.setChecked(false);
					
					User localUser = SdkCore.sdkHelper.getUser();
					if (localUser != null)
					{
						localUser.setFingerprintSI(false);
						localUser.save();
					}
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			pendingCancelAction = new Runnable()
			{
				public void run()
				{
					// The switch is restored silently, because a normal setChecked would call
					// onFingerprintToggled again and open another PIN modal.
					if (fingerprintSwitch != null)
						setCheckedSilently(fingerprintSwitch, true);
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			
			showPinVerifyScreen();
		}
		else
		{
			// Enable fingerprint functionality
			
			User currentUser = SdkCore.sdkHelper.getUser();
			// True only when a user exists and has a saved PIN. This decides between verifying the
			// existing PIN and setting up a new one.
			boolean currentPin = currentUser != null && currentUser.pin != null;
			
			// Check if user already has a pin
			if (currentPin)
			{
				// User already has a pin, verify it for fingerprint
				pendingConfirmAction = new Runnable()
				{
					public void run()
					{
						if (fingerprintSwitch != null)
							fingerprintSwitch.setChecked(true);
						
						User localUser = SdkCore.sdkHelper.getUser();
						if (localUser != null)
						{
							localUser.setFingerprintSI(true);
							localUser.save();
						}
						
						PinSettingsScreen.this.pendingConfirmAction = null;
						PinSettingsScreen.this.pendingCancelAction = null;
					}
				};
				pendingCancelAction = new Runnable()
				{
					public void run()
					{
						if (fingerprintSwitch != null)
							setCheckedSilently(fingerprintSwitch, false);
						
						PinSettingsScreen.this.pendingConfirmAction = null;
						PinSettingsScreen.this.pendingCancelAction = null;
					}
				};
				
				showPinVerifyScreen();
			}
			else
			{
				// User doesn't have pin, setup a pin for fingerprint
				pendingConfirmAction = new Runnable()
				{
					public void run()
					{
						if (fingerprintSwitch != null)
							fingerprintSwitch.setChecked(true);
						
						User localUser = SdkCore.sdkHelper.getUser();
						if (localUser != null)
						{
							localUser.setFingerprintSI(true);
							localUser.save();
						}
						
						// A PIN now exists after setup, so the change button appears and the PIN
						// switch is turned on as well.
						changeButton.setVisibility(View.VISIBLE);
						
						// Set silently so that onPinSwitchToggled does not start a second PIN
						// setup.
						setCheckedSilently(pinSwitch, true);
						
						PinSettingsScreen.this.pendingConfirmAction = null;
						PinSettingsScreen.this.pendingCancelAction = null;
					}
				};
				pendingCancelAction = new Runnable()
				{
					public void run()
					{
						if (fingerprintSwitch != null)
							setCheckedSilently(fingerprintSwitch, false);
						
						PinSettingsScreen.this.pendingConfirmAction = null;
						PinSettingsScreen.this.pendingCancelAction = null;
					}
				};
				
				showPinSetupScreen();
			}
		}
	}
	
	/**
	 * Update the fingerprint field label in the list of options. This also changes the screen title
	 */
	private void updateFingerprintField()
	{
		// The title depends on device support only. The switch text depends on the user's saved
		// flag.
		String screenTitle = fingerprintSupported ? SdkCore.sessionListener.getLocalizedString("Fingerprint & Pin") : SdkCore.sessionListener.getLocalizedString("Pin");
		
		screen.title = screenTitle;
		
		if (fingerprintField != null)
		{
			fingerprintField.title = SdkCore.sessionListener.getLocalizedString("Use Fingerprint");
			
			Boolean fingerprintIsEnabled = isFingerprintEnabled();
			// The saved state is written into the field as "Y" or "N" before the base bind builds
			// its view from it.
			String text = fingerprintIsEnabled ? "Y" : "N";
			fingerprintField.text = text;
			
			// Only the first option is rewritten. An empty options list is left as it is.
			if (fingerprintField.options.size() > 0)
			{
				FieldOption option = fingerprintField.options.get(0);
				option.name = text;
				option.value = text;
			}
		}
	}
	
	/**
	 * Show or hide the fingerprint field depending on whether fingerprint is supported
	 */
	private void updateFingerprintVisibility()
	{
		// field.view exists only after super.bindScreen, so this must run after the bind.
		if (fingerprintField != null && fingerprintField.view != null)
		{
			if (fingerprintSupported)
			{
				fingerprintField.view.setVisibility(View.VISIBLE);
				
				if (fingerprintField.view instanceof SwitchCell)
				{
					SwitchCell fingerprintSwitch = (SwitchCell) fingerprintField.view;
					// The listener is detached around setChecked, so syncing from the saved state
					// does not start a PIN flow.
					OnCheckedChangeListener listener = fingerprintSwitch.getCheckedChangeListener();
					fingerprintSwitch.setOnCheckedChangeListener(null);
					
					if (isFingerprintEnabled())
						fingerprintSwitch.setChecked(true);
					else
						fingerprintSwitch.setChecked(false);
					
					fingerprintSwitch.setOnCheckedChangeListener(listener);
				}
			}
			else
				fingerprintField.view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Gets the enabled state of the fingerprint switch
	 */
	private boolean isFingerprintEnabled()
	{
		// Returns false when no user is loaded.
		User user = SdkCore.sdkHelper.getUser();
		if (user != null)
			return user.getFingerprintSI();
		
		return false;
	}
	
	// Set a switch from code without running its toggle listener
	private static void setCheckedSilently(SwitchCell cell, boolean checked)
	{
		// Works by detaching and then reattaching whatever listener SwitchCell currently reports,
		// so the same handler is back in place afterwards.
		OnCheckedChangeListener listener = cell.getCheckedChangeListener();
		cell.setOnCheckedChangeListener(null);
		cell.setChecked(checked);
		cell.setOnCheckedChangeListener(listener);
	}
	
	private void syncPinSwitch()
	{
		// While a toggle is pending, its cancel action decides the switch state instead.
		if (pendingCancelAction != null)
			return;
		
		SdkCore.sdkHelper.getUser();
		User currentUser = SdkCore.currentUser;
		// The switch and change button follow whether the current user has a PIN. With no user,
		// neither changes.
		if (currentUser != null)
		{
			if (currentUser.pin == null)
			{
				changeButton.setVisibility(View.GONE);
				pinSwitch.setChecked(false);
			}
			else
			{
				changeButton.setVisibility(View.VISIBLE);
				pinSwitch.setChecked(true);
			}
		}
	}
	
	private void onPinSwitchToggled(boolean isChecked)
	{
		// PIN toggles are gated on the same fingerprint availability flag as fingerprint toggles.
		if (!MainActivity.fingerprintAvailable)
			return;
		
		// Turning the PIN off needs verification. Confirming removes and saves the PIN, hides the
		// change button, and turns fingerprint off in both the switch and the saved user.
		if (!isChecked)
		{
			// Disable pin
			pendingConfirmAction = new Runnable()
			{
				public void run()
				{
					pinSwitch.setChecked(false);
					
					// Remove pin
					SdkCore.sdkHelper.getUser();
					User currentUser = SdkCore.currentUser;
					if (currentUser != null)
					{
						currentUser.pin = null;
						SdkCore.sdkHelper.saveUser(SdkCore.currentUser);
					}
					SdkCore.sessionManager.migrateToMemory();
					
					// Hide change pin button
					changeButton.setVisibility(View.GONE);
					
					if (fingerprintSwitch != null)
						setCheckedSilently(fingerprintSwitch, false);
					
					User localUser = SdkCore.sdkHelper.getUser();
					if (localUser != null)
					{
						localUser.setFingerprintSI(false);
						localUser.save();
					}
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			pendingCancelAction = new Runnable()
			{
				public void run()
				{
					// Cancelling puts the PIN switch back on silently and shows the change button
					// again, because the PIN is unchanged.
					setCheckedSilently(pinSwitch, true);
					changeButton.setVisibility(View.VISIBLE);
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			
			showPinVerifyScreen();
		}
		else
		{
			// Enable pin
			pendingConfirmAction = new Runnable()
			{
				public void run()
				{
					pinSwitch.setChecked(true);
					changeButton.setVisibility(View.VISIBLE);
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			pendingCancelAction = new Runnable()
			{
				public void run()
				{
					pinSwitch.setChecked(false);
					changeButton.setVisibility(View.GONE);
					
					PinSettingsScreen.this.pendingConfirmAction = null;
					PinSettingsScreen.this.pendingCancelAction = null;
				}
			};
			
			showPinSetupScreen();
		}
	}
	
	@Override
	public void bindScreen(Screen screenData)
	{
		// Field text and options are prepared before super.bindScreen. Views from views and
		// fingerprintField.view are read only after it.
		screen = screenData;
		
		// Get fingerprint field
		fingerprintField = Field2.getFieldByName(screenData.fields, "touchIDSwitch");
		
		// Make sure fingerprint is available
		fingerprintSupported = SdkUtils.canUseFingerprint(hostActivity);
		
		// Update the text in the fingerprint field
		updateFingerprintField();
		
		// Get pin setting
		boolean hasPin = false;
		{
			// hasPin is read once here and drives both the PIN switch text and whether the change
			// button starts hidden.
			SdkCore.sdkHelper.getUser();
			User currentUser = SdkCore.currentUser;
			if (currentUser != null && currentUser.pin != null)
				hasPin = true;
		}
		Field2 pinSwitchField = Field2.getFieldByName(screenData.fields, "pinSwitch");
		if (pinSwitchField != null)
		{
			String text = hasPin ? "Y" : "N";
			pinSwitchField.text = text;
			
			if (pinSwitchField.options.size() > 0)
			{
				FieldOption option = pinSwitchField.options.get(0);
				option.name = text;
				option.value = text;
			}
		}
		
		super.bindScreen(screenData);
		
		// Update visibility of the fingerprint field
		updateFingerprintVisibility();
		
		{
			// Handle change pin button
			changeButton = (CallToActionView) views.get("changeButton");
			// The tap is handled through the field's clickActionListener, and it opens the
			// change-PIN modal.
			changeButton.getField().clickActionListener = new OnActionListener()
			{
				
				@Override
				public void onAction(Field2 field)
				{
					showChangePinScreen();
				}
			};
			
			if (!hasPin)
				changeButton.setVisibility(View.GONE);
		}
		
		// Handle pin cell callback
		pinSwitch = (SwitchCell) views.get("pinSwitch");
		{
			// The listener is attached only after the initial checked state comes from the field
			// text, so binding starts no PIN flow.
			pinSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					onPinSwitchToggled(isChecked);
				}
			});
		}
		
		fingerprintSwitch = (SwitchCell) views.get("touchIDSwitch");
		// The fingerprint view is optional, so only an existing switch gets a handler.
		if (fingerprintSwitch != null)
			fingerprintSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					onFingerprintToggled(isChecked);
				}
			});
	}
	
	@Override
	public void onBack()
	{
		// The modal is dismissed first, and the switch is then resynced from the saved user.
		navigator.dismissModal();
		
		// Sync the pin switch value
		syncPinSwitch();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Support is read again on every resume, so the title and field visibility follow the
		// current device state.
		fingerprintSupported = SdkUtils.canUseFingerprint(hostActivity);
		
		// Update the text in the fingerprint field and the screen title if needed
		updateFingerprintField();
		
		// updateFingerprintField changes only screen.title, so the visible title text is pushed
		// separately here.
		if (navigator.titleText != null)
			navigator.titleText.setText(screen.title);
		
		// Update visibility of the fingerprint field
		updateFingerprintVisibility();
	}
	
}
