package app.base;

/**
 * The payment step: a form screen the server describes.
 */
public class PaymentScreen extends BaseScreen
{
}
