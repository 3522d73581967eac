package app.screens;

import app.base.BaseScreen;

/**
 * The allergy search modal: a form screen the server describes.
 */
public class SearchAllergyScreen extends BaseScreen
{
}
