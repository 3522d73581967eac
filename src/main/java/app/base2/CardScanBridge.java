package app.base2;

import android.content.Intent;

import app.ui.IntentData;

import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.AppSdk;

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
