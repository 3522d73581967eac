package app.ui;

/**
 * A scanned payment card, as read from the card scanner's result intent.
 */
public class IntentData {

    public String cardNumber;

    public boolean hasExpiry;

    public int expiryMonth;

    public int expiryYear;

    public IntentData(String cardNumber, int expiryMonth, int expiryYear) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.hasExpiry = expiryMonth > 0 && expiryYear > 0;
    }
}
