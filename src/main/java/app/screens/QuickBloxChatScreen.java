package app.screens;

import app.base.BaseScreen;

/**
 * The QuickBlox chat screen: a screen the server describes.
 */
public class QuickBloxChatScreen extends BaseScreen
{
}
