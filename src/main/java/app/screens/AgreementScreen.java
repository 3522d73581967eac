/*
 * Presents an agreement document in a web-view modal over a parent screen and controls when its
 * Accept button can be used. show builds the screen from an action's JSON data and opens the
 * modal. Once the modal view is attached, it binds the screen so the footer, Accept button, web
 * view and title are looked up from that view. updateAcceptState then uses the stored params to
 * enable Accept at once, after a scroll, or only once the scrolled-to-end flag is set. Pressing
 * Accept ticks the field's checkbox and dismisses the modal, and a pendingAction, if set, runs
 * whenever the screen is shown.
 */
package app.screens;

import app.base.BaseScreen;
import app.base.ScreenNavigator;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.views.CheckboxGroupView;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

import app.res.AssetRes;
import app.res.ColorRes;

public final class AgreementScreen extends BaseScreen {

	public String agreementTitle;
	public String agreementText;
	public BaseScreen parentScreen;
	/**
	 * Map built from the action data; the keys read are file_url, agreement_name and action_code,
	 * each cast to String.
	 */
	public HashMap agreementParams;

	public View contentView;
	View footerView;
	TDTextView acceptButton;
	private ObservableWebView webView;
	private TextView titleView;
	/**
	 * Reset to false by setAgreementParams; while false, a read-required agreement keeps Accept
	 * disabled.
	 */
	private boolean scrolledToEnd;

	/**
	 * Runs on every onShown call while non-null; onShown does not clear it, so it runs again on
	 * each showing.
	 */
	public Runnable pendingAction = null;

	
	///////////////////////////////////////////////////////////////

	private void enableAcceptButton()
	{
		acceptButton.setTextColor(activity.getResources().getColor(ColorRes.acceptButtonEnabled));
		acceptButton.setEnabled(true);
	}
	
	@Override
	public void bindScreen(Screen act) 
	{
		super.bindScreen(act);
		
		// contentView stays null until the modal attaches, so an earlier bind skips these lookups.
		if (contentView != null)
		{
			footerView = contentView.findViewById(AssetRes.agreementFooter);
			footerView.setVisibility(View.VISIBLE);
			acceptButton = (TDTextView)contentView.findViewById(AssetRes.agreementAcceptButton);
			// Starts disabled so that updateAcceptState alone decides when it becomes usable.
			acceptButton.setEnabled(false);
			
			webView = (ObservableWebView) contentView.findViewById(AssetRes.agreementWebView);
			titleView = (TextView) contentView.findViewById(AssetRes.agreementTitle);
		}

		updateAcceptState();
	}
	
	
	/**
	 * An agreement field's action: its document (the action data's file_url, agreement_name and
	 * action_code) shows over the parent screen; Accept checks the field's box and closes it.
	 */
	public static void show(BaseScreen parent, Action action, Field2 field)
	{
		AgreementScreen agreement = new AgreementScreen();
		agreement.parentScreen = parent;
		agreement.activity = parent.activity;
		agreement.hostActivity = parent.hostActivity;
		// If the action data cannot be converted to a map, the method returns and no modal is
		// shown.
		try {
			agreement.setAgreementParams(JsonUtils.toMap(action.data));
		} catch (org.json.JSONException e) {
			return;
		}
		// The document URL is read directly from action.data, not from the converted params map.
		parent.navigator.showWebViewModalForScreen(action.data.optString("file_url"), agreement, new ScreenNavigator.WebViewCallbacks() {
			@Override
			public void onViewAttached(View modalView) {
				agreement.contentView = modalView;
				// Binding happens here because the footer, button and web view exist only inside
				// the attached modal view.
				agreement.bindScreen(null);
				// The listener is set after bindScreen so acceptButton is already found;
				// field.view must be a CheckboxGroupView for the cast to succeed.
				agreement.acceptButton.setOnClickListener(v -> {
					((CheckboxGroupView) field.view).getCheckbox().setChecked(true);
					parent.navigator.dismissModal();
				});
			}

			@Override
			public boolean shouldOverrideUrl(WebView v, String url) {
				// Returning false lets the web view load each requested URL itself.
				return false;
			}

			@Override
			public void onPageFinished(View modalView, WebView v, String url) {
			}

			@Override
			public void onPageStarted(View modalView, WebView v, String url) {
			}
		});
	}

	/**
	 * True only when action_code contains both "Read" and "Required", e.g. "ReadRequired" gives
	 * true while "Read" alone gives false.
	 */
	public boolean isReadRequired()
	{
		if (agreementParams != null && agreementParams.containsKey("action_code"))
		{
			String actionCode = (String) agreementParams.get("action_code");
			if (actionCode.contains("Read") && actionCode.contains("Required"))
				return true;
		}
		
		return false;
	}
	
	public boolean isScrolledToEnd()
	{
		return scrolledToEnd;
	}
	
	
	public String getAgreementText()
	{
		// Falls back to a localized review prompt when agreementText is null or empty.
		if (agreementText != null && agreementText.isEmpty() == false)
			return agreementText;
		
		return SdkCore.sessionListener.getLocalizedString("Please review the agreement completely before accepting");
	}
	
	public void setAgreementParams(HashMap params)
	{
		// The flag is cleared before the new params are stored, so each new agreement starts
		// unread.
		setScrolledToEnd(false);
		
		agreementParams = params;
	}
	
	public void setScrolledToEnd(boolean pScrolledToEnd)
	{
		scrolledToEnd = pScrolledToEnd;
		// Only a true value triggers a refresh; setting false leaves the button in its current
		// state.
		if (scrolledToEnd)
			updateAcceptState();
	}
	
	/**
	 * The button colour is set to disabled first. Without a read requirement it is enabled at
	 * once; with one it waits for the scrolled flag. Once that flag is set, a parent taller than
	 * the web view enables it now, otherwise a scroll callback enables it on the next scroll, and
	 * the agreement text alert shows in both cases. A missing or empty file_url shows an alert and
	 * enables the button, and a non-empty agreement_name becomes the title.
	 */
	public void updateAcceptState()
	{
		if (agreementParams != null)
		{
			if (contentView != null && webView != null)
			{
				acceptButton.setTextColor(activity.getResources().getColor(ColorRes.acceptButtonDisabled));
				
				if (isReadRequired())
				{
					if (isScrolledToEnd())
					{
						activity.setBusy(false);
						// If the web view fits in its parent, enable now; otherwise wait for the scroll callback
						if (((View)webView.getParent()).getHeight() > webView.getHeight())
							enableAcceptButton();
						else
						{
							// The callback enables the button on any scroll event; the scroll
							// position is not checked here.
							webView.setScrollCallback(new ObservableWebView.ScrollCallback() {
								@Override
								public void onScroll() {
									enableAcceptButton();
								}
							});
						}
						
						activity.showAlert(getAgreementText());
					}
				}
				else
					enableAcceptButton();
			}
			
			
			String documentUrl = null;
			
			if (agreementParams.containsKey("file_url"))
				documentUrl = (String) agreementParams.get("file_url");
			
			// This check runs even when the views were not found, and it is independent of the
			// read requirement.
			if (documentUrl == null || documentUrl.isEmpty())
			{
				activity.showAlert(SdkCore.sessionListener.getLocalizedString("File not found"));
				enableAcceptButton();
			}
			
			if (agreementParams.containsKey("agreement_name"))
			{
				String name = (String) agreementParams.get("agreement_name");
				if (name != null && !name.isEmpty())
				{
					if (titleView != null)
						titleView.setText(name);
				}
			}
		}
	}

	@Override
	public void onShown() {
		super.onShown();

		if (pendingAction != null)
		{
			pendingAction.run();
		}
	}
}
