package login;

import app.base.BaseScreen;

/**
 * The employer search step of sign-up: a form screen the server describes.
 */
public class EmployerSearchScreen extends BaseScreen
{
}
