package app.base2;

import android.content.Intent;

import app.ui.IntentData;

import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.utils.EventCategory;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * The app's session listener: what the SDK listener does, plus the app's main activity and reading
 * the card scanner's result.
 */
public class CardScanBridge extends AppSdk
{
	/**
	 * Notifications and the launcher open the app's own main activity.
	 */
	@Override
	public Class getMainActivityClass() {
		return AppMainActivity.class;
	}

	/**
	 * An activity's event is a page of its own (notifications/...), tracked as the geofence's are.
	 */
	@Override
	public void onEvent(EventCategory eventCategory, String event) {
		if (eventCategory == EventCategory.ACTIVITY) {
			trackScreen(event);
		}
	}

	/**
	 * The card number and expiry of a card.io scan, or null when the intent holds no scan.
	 */
	@Override
	public IntentData parseIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			return null;
		}
		CreditCard card = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
		if (card == null) {
			return null;
		}
		return new IntentData(card.cardNumber, card.expiryMonth, card.expiryYear);
	}
}
