package app.ui;

/**
 * A field widget that takes its input through its own controls (a calendar, a list of choices)
 * rather than through an EditText.
 */
public interface NonEditTextInputField extends FieldWidget
{
}
