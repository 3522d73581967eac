package app.ui;

/**
 * The outcome of the scripted OAuth login of OAuthWebView.
 */
public interface OAuthCallback {

    /**
     * @param success the tokens were obtained and stored
     * @param pending the login waits for the user (e.g. a password change page is shown)
     */
    void onResult(boolean success, boolean pending);
}
