package app.screens;

import app.base.BaseScreen;

/**
 * The customer-service category confirmation: a screen the server describes.
 */
public class CategoryConfirmScreen extends BaseScreen
{
}
