package app.screens;

import app.base.BaseScreen;

/**
 * The medication search modal: a form screen the server describes.
 */
public class SearchMedicationScreen extends BaseScreen
{
}
