/*
 * Signs a user in through a web OAuth page without showing it. The view is zero-sized and set up
 * from a JSON object, its cache and cookies are cleared, and it is added to a container and sent
 * to the start URL. onPageLoaded checks each finished page and does one of four things: it falls
 * back, reads a change-password error, submits the stored credentials, or takes the tokens from
 * the URL fragment and passes them to the SDK configuration. A 20-second timeout restarts on every
 * finished page, and fallback cancels it, removes the view and reports through the callback.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthWebView extends WebView {

    private MainActivity activity;
    private ViewGroup container;
    private boolean showErrors = true;

    private String username = "";
    private String password = "";
    private String usernameFieldId = "";
    private String passwordFieldId = "";
    private String loginButtonId = "";
    private String errorFieldId = "";
    private String changePasswordUrlMatch = "";
    private String changePasswordFieldId = "";
    private String changePasswordConfirmId = "";
    private String changePasswordSubmitId = "";
    private String changePasswordErrorClass = "";

    /**
     * -1 marks a missing value, and the constructor then gives up.
     */
    private int maxRedirects = -1;
    /**
     * Both arrays hold substrings that are matched against each page URL. Any stop condition ends
     * the login, and all the conditions together mark the URL that carries the tokens.
     */
    private JSONArray stopConditions;
    private JSONArray conditions;

    public boolean oauthPending;
    private Handler handler;
    private int redirectCount;

    private OAuthCallback callback;

    private Runnable timeoutRunnable = () -> onLoadTimeout();

    public OAuthWebView(
            final MainActivity activity,
            String url, final JSONObject oauthParams,
            ViewGroup container, boolean showErrors,
            OAuthCallback callback)
    {
        super(activity);

        this.container = container;
        this.callback = callback;

        this.activity = activity;
        this.showErrors = showErrors;

        // handler and container are set before the validation below because fallback uses both.
        handler = new Handler();
        // A width and height of zero keep the page out of sight while it still loads inside the
        // container.
        this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        username = oauthParams.optString("username");
        password = oauthParams.optString("password");

        usernameFieldId = oauthParams.optString("form_element_username");
        passwordFieldId = oauthParams.optString("form_element_password");
        loginButtonId = oauthParams.optString("form_element_login_button");
        errorFieldId = oauthParams.optString("form_element_error");

        changePasswordUrlMatch = oauthParams.optString("oauth_change_password_url_match");
        changePasswordFieldId = oauthParams.optString("form_element_change_password");
        changePasswordConfirmId = oauthParams.optString("form_element_change_password_confirm");
        changePasswordSubmitId = oauthParams.optString("form_element_change_password_submit");
        changePasswordErrorClass = oauthParams.optString("form_element_change_password_error_class");

        maxRedirects = oauthParams.optInt("max_redirects", -1);
        stopConditions = oauthParams.optJSONArray("stop_conditions");
        conditions = oauthParams.optJSONArray("conditions");

        // The error field id and all change-password settings are optional. stop_conditions may be
        // an empty array, and then no URL stops the login.
        if (username.isEmpty() || password.isEmpty() || usernameFieldId.isEmpty() || passwordFieldId.isEmpty() || loginButtonId.isEmpty() ||
                conditions == null || conditions.length() == 0 ||
                stopConditions == null ||
                maxRedirects == -1)
        {
            fallback("error processing oauth params", true);
            // After this return the view is never attached and no page is loaded.
            return;
        }

        setWebChromeClient(new WebChromeClient());
        clearSslPreferences();
        clearCache(true);
        clearFormData();

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(false);
        getSettings().setLoadsImagesAutomatically(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Removing all cookies means each attempt starts without an earlier session.
        clearCookies(activity);

        setWebViewClient(new WebViewClient() {

            private void redirectResult(String url, String errorElement) {
                onPageLoaded(errorElement, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                if (url==null) {
                    return;
                }

                // Restarts the 20-second window, so the timeout fires only when no page finishes
                // for that long.
                scheduleTimeout();

                // the fragment may carry the oauth tokens, so it is not logged
                TdLog.logInfo(this, "oauth redirect, url: " + url.split("#", 2)[0]);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The callback receives the result JSON-encoded: a null result arrives as the
                    // string null, and empty text arrives as two quote characters. onPageLoaded
                    // treats both as no error.
                    evaluateJavascript("document.getElementById('" + errorFieldId + "').textContent;",
                            errorElement -> redirectResult(url, errorElement));
                }
                else {
                    onPageLoaded(null, url);
                }

                // On KitKat and later, the script callback runs after this increment, so
                // onPageLoaded sees a count that includes the current page. With max_redirects 3,
                // the third finished page already triggers the fallback.
                redirectCount++;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main document falls back; a failed image, script or frame
                // does not.
                if (request.isForMainFrame()) {
                    fallback("web resource error", true);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base implementation cancels the request, so a certificate error always ends
                // the login.
                super.onReceivedSslError(view, handler, error);
                fallback("ssl error", true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        container.addView(this);
        loadUrl(url);

        scheduleTimeout();
    }

    /**
     * An empty array returns true, but the constructor rejects an empty conditions array, so a
     * match needs at least one substring.
     */
    private boolean containsAll(String url, JSONArray arr) {
        for (int i=0; i<arr.length(); i++) {
            String check = arr.optString(i);
            if (!url.contains(check)) {
                return false;
            }
        }
        return true;
    }

    private boolean containsAny(String url, JSONArray arr) {
        for (int i=0; i<arr.length(); i++) {
            String check = arr.optString(i);
            if (url.contains(check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * API 22 and later remove cookies asynchronously and then flush. Older versions go through
     * CookieSyncManager and remove both persistent and session cookies before syncing.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager=CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    /**
     * Fills the new password into the password and confirmation fields, then fires an Enter keyup
     * on the confirmation field. After that script has run, it clicks the submit element. The
     * given callback replaces the constructor's callback.
     */
    @SuppressLint("NewApi")
    public void changePassword(final String newPassword, OAuthCallback oAuthCallback) {
        callback = oAuthCallback;

        // the password is quoted as a JS string literal so that no character can break the script
        @SuppressLint({"NewApi", "LocalSuppress"})
        String changePasswordInputAndSubmit = "document.getElementById('" +
                changePasswordFieldId + "').value=" + JSONObject.quote(newPassword) + ";" +
                "document.getElementById('" +
                changePasswordConfirmId + "').value=" + JSONObject.quote(newPassword) + ";" +
                "document.getElementById('" + changePasswordConfirmId + "')" +
                ".dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));";

        evaluateJavascript(changePasswordInputAndSubmit, this::submitForm);
        // Offsets the increment made when the resulting page finishes, so this submission does not
        // use up an allowed redirect.
        redirectCount --;
    }

    /**
     * The script result is ignored; chaining on it only makes the click happen after the fields
     * are filled.
     */
    private void submitForm(String js) {
        String submit = "javascript:var Submit = document.getElementById('" + changePasswordSubmitId + "').click();";
        loadUrl(submit);
    }

    private void onLoadTimeout() {
        stopLoading();
        fallback("webview loading timeout", true);
    }

    /**
     * The value is the JSON-encoded text of the first element with the change-password error
     * class. An absent value reports onResult(false, true). Any other text goes to the session
     * listener as an exception, is shown with its quotes removed when errors are enabled, and
     * reports onResult(false, false).
     */
    private void onErrorElement(String elemValue) {
        TdLog.logInfo(this, changePasswordErrorClass + " element value: " + elemValue);
        if (elemValue == null || elemValue.isEmpty() || elemValue.equals("null")) {
            callback.onResult(false, true);
        } else {
            SdkCore.sessionListener.onException(new Exception("OAuthFailed: " + elemValue));
            if (showErrors) {
                activity.showAlert(elemValue.replace("\"", ""));
            }
            if (callback != null) {
                callback.onResult(false, false);
            }
        }
    }

    /**
     * Only the first OAuthWebView child in the container is removed. The callback gets isError as
     * its first argument and false as its second.
     */
    private void fallback(String reason, boolean isError) {
        TdLog.logError(this, "oauthFallback, reason: " + reason);
        if (SdkCore.sessionListener != null) {
            SdkCore.sessionListener.trackEventSimple("Oauth login fallback", reason, "");
        }
        handler.removeCallbacksAndMessages(null);
        stopLoading();
        for (int i=0; i<container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof OAuthWebView) {
                container.removeViewAt(i);
                break;
            }
        }
        if (callback != null) {
            callback.onResult(isError, false);
        }
    }

    /**
     * The checks run in a fixed order: error text on the page, the redirect limit, the stop
     * conditions, the change-password page, and finally the conditions that choose between
     * submitting the form and reading the tokens.
     */
    private void onPageLoaded(String errorElement, String url) {
        if (errorElement != null && !errorElement.equals("null") && !errorElement.equals("\"\"")) {
            if (showErrors) {
                activity.showAlert(SdkCore.sessionListener.getLocalizedString("Incorrect Username or Password"));
            }
            // Rejected credentials are the one failure that falls back with isError false.
            fallback(errorElement, false);
            return;
        }

        if (redirectCount >= maxRedirects) {
            fallback("oauth max redirects count reached", true);
            return;
        }

        if (containsAny(url, stopConditions)) {
            fallback("oauth stop condition detected", true);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            !changePasswordUrlMatch.isEmpty() && url.contains(changePasswordUrlMatch)) {
            oauthPending = true;
            // Cancelling the timeout lets the view wait for changePassword with no deadline.
            handler.removeCallbacksAndMessages(null);
            @SuppressLint({"NewApi", "LocalSuppress"})
            String elem = "document.getElementsByClassName('" +
                    changePasswordErrorClass + "')[0].textContent;";
            evaluateJavascript(elem, errorElem -> onErrorElement(errorElem));
            return;
        }

        // If any condition is missing, the tokens have not arrived yet. For example, with
        // conditions ["callback", "access_token"], a URL ending in /login gets the form filled and
        // submitted again.
        if (!containsAll(url, conditions)) {
            //fill and trigger submit form; the credentials are quoted as JS string literals
            String submit = "javascript:" +
                    "var eUsername = document.getElementById('" + usernameFieldId + "').value=" + JSONObject.quote(username) + "; " +
                    "var ePassword = document.getElementById('" + passwordFieldId + "').value=" + JSONObject.quote(password) + "; " +
                    "var eLoginButton = document.getElementById('" + loginButtonId + "').click();";

            loadUrl(submit);
        }
        else {
            handler.removeCallbacksAndMessages(null);

            //parse tokens from the url fragment
            try {
                String accessToken = "";
                String refreshToken = "";
                // When a URL has no fragment, getFragment returns null. The exception this causes
                // is caught below and turned into a fallback.
                String[] tokens = new URI(url).getFragment().split("&");

                for(String param: tokens) {
                    if (param.startsWith("refresh_token=")){
                        // For "refresh_token=abc" this leaves "abc"; a later duplicate overwrites
                        // an earlier one.
                        refreshToken = param.replace("refresh_token=", "");
                    }
                    else if (param.startsWith("access_token=")){
                        accessToken = param.replace("access_token=", "");
                    }
                }
                if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                    fallback("error retrieving oauth tokens", true);
                }
                else {
                    SdkCore.putPrefBoolean("pref_did_log_in", true);
                    TdLog.logInfo(this, "oauth login success");

                    JSONObject jwt = new JSONObject();
                    jwt.put("jwt_token", accessToken);
                    jwt.put("refresh_token", refreshToken);
                    SdkCore.config.handleAuthResponse(jwt);
                    callback.onResult(true, false);
                }
            }
            catch (Exception e) {
                fallback("error parsing oauth response", true);
            }
        }
    }

    private void scheduleTimeout() {
        // Clearing every pending message first, including an earlier timeout, keeps at most one
        // timeout pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutRunnable, 20000);
    }
}
