package app.base;

/**
 * The payment step: a form screen the server describes, with the card form's fields (cc_info.*).
 */
public class PaymentScreen extends CreditCardForm
{
}
