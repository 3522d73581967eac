/*
 * Builds an OAuth authorization request with the AppAuth library from an Action's JSON data, opens
 * it in a Custom Tab, and turns the returned Intent into a follow-up Action. The request takes the
 * endpoints, client id, redirect URI and response type, plus optional state, PKCE values, scope,
 * login hint and extra parameters. The constructor builds authConfig and successAction once.
 * startAuthorization launches the request built in authConfig. handleAuthResponse writes the code,
 * state and extra parameters into successAction's data and returns it. Constructor errors are only
 * logged, so the two fields can stay null; the expected order is construct, start, then handle the
 * result Intent.
 */
package appauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.ActionParser;

import androidx.browser.customtabs.CustomTabsIntent;

import app.ui.ColorHelper;
import app.ui.TdLog;

import java.util.HashMap;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONObject;

public final class AppAuthAction {

    private Activity activity;

    private Action actionData;

    /**
     * Null when the constructor's try block failed before build(), for example when the action's
     * value is null and Uri.parse throws.
     */
    private AuthorizationRequest authConfig;

    /**
     * Follow-up action returned by handleAuthResponse. Each successful response writes into this
     * same instance's data, so repeated calls overwrite earlier values.
     */
    private Action successAction;

    /**
     * Empty means the Custom Tab keeps its default toolbar colour. It is only read after the
     * builder helpers succeed.
     */
    private String toolbarColor = "";

    public AppAuthAction(Activity activity, Action actionData) {

        this.activity = activity;
        this.actionData = actionData;

        try {
            // The service configuration must exist first because the builder constructor takes it.
            // Both helpers read actionData.data, so a null data object ends in the catch below.
            AuthorizationRequest.Builder authRequestBuilder = createAuthRequestBuilder(buildServiceConfiguration());
            applyOptionalParams(authRequestBuilder);

            toolbarColor = actionData.data.optString("toolbar_color");

            authConfig = authRequestBuilder.build();

            // Parsed last, so any earlier failure leaves successAction null, and
            // handleAuthResponse then returns null even after a successful login.
            successAction = ActionParser.parseAction(actionData.data.optJSONObject("oAuth_success_action"));
            TdLog.logInfo(this, "postAuthAction: " + successAction);
        } catch (Exception e) {
            // The object is still created; later calls see whatever fields were set before the
            // failure.
            TdLog.logError(this, "appAuthAction error: " + e.getMessage());
        }
    }

    private AuthorizationRequest.Builder createAuthRequestBuilder(AuthorizationServiceConfiguration serviceConfiguration){

        String clientId = actionData.data.optString("client_id");
        TdLog.logInfo(this, "appAuthAction, clientId: " + clientId);

        // optString yields an empty string for a missing key, so a missing redirect_uri gives an
        // empty Uri rather than null.
        Uri redirectUri = Uri.parse(actionData.data.optString("redirect_uri"));
        TdLog.logInfo(this, "appAuthAction, redirectUri: " + redirectUri);

        String responseType = actionData.data.optString("response_type");
        // An empty or missing response_type falls back to the authorization code flow.
        if (responseType.isEmpty())
            responseType = "code";

        TdLog.logInfo(this, "appAuthAction, response_type: " + responseType);

        return new AuthorizationRequest.Builder(serviceConfiguration, clientId, responseType, redirectUri);
    }

    private AuthorizationServiceConfiguration buildServiceConfiguration() throws NullPointerException{

        // The authorization endpoint comes from the action's value, not from its data. The token
        // endpoint is only carried in the configuration.
        Uri authorizationEndpoint = Uri.parse(actionData.value);
        TdLog.logInfo(this, "appAuthAction, authorizeUri: " + authorizationEndpoint);
        Uri tokenEndpoint = Uri.parse(actionData.data.optString("token_endpoint"));
        TdLog.logInfo(this, "appAuthAction, tokenUri: " + tokenEndpoint);
        return new AuthorizationServiceConfiguration(authorizationEndpoint, tokenEndpoint);

    }

    private void applyOptionalParams(AuthorizationRequest.Builder authRequestBuilder){

        // Only a non-empty state is set; otherwise the AppAuth builder keeps the random state it
        // generates itself.
        String state = actionData.data.optString("state");
        if (!state.isEmpty())
            authRequestBuilder.setState(state);

        String codeVerifier = actionData.data.optString("code_verifier");
        String codeChallenge = actionData.data.optString("code_challenge");
        String codeChallengeMethod = actionData.data.optString("code_challenge_method");

        // Three cases. If both challenge and method are given, they are sent as they are, together
        // with a verifier. Otherwise a verifier alone lets AppAuth derive the challenge. If
        // neither is given, PKCE is cleared.
        if (!codeChallenge.isEmpty() && !codeChallengeMethod.isEmpty()){

            TdLog.logInfo(this, "appAuthAction, codeChallenge: " + codeChallenge
                    + ", method: " + codeChallengeMethod);


            // Always override verifier even if is empty
            authRequestBuilder.setCodeVerifier(
                    codeVerifier.isEmpty() ? "___________________________________________" : codeVerifier,
                    codeChallenge,
                    codeChallengeMethod);

        } else if (!codeVerifier.isEmpty()) {
                authRequestBuilder.setCodeVerifier(codeVerifier);
        } else {
                // Passing null removes the random verifier the builder creates by default, so the
                // request carries no code_challenge parameter.
                authRequestBuilder.setCodeVerifier(null);
        }

        String scope = actionData.data.optString("scope");
        if (!scope.isEmpty()) {
            TdLog.logInfo(this, "appAuthAction, scope: " + scope);
            authRequestBuilder.setScope(scope);
        }

        String loginHint = actionData.data.optString("login_hint");
        if (!loginHint.isEmpty()) {
            TdLog.logInfo(this, "appAuthAction, loginHint: " + loginHint);
            authRequestBuilder.setLoginHint(loginHint);
        }

        // auth_params must be a JSON object; each entry becomes an extra request parameter.
        JSONObject additionalParams = actionData.data.optJSONObject("auth_params");
        if (additionalParams != null){
            try {
                // If the conversion or setAdditionalParameters throws, for example on a key
                // AppAuth reserves for itself, all extra parameters are dropped and the request
                // still goes ahead.
                HashMap<String, String> params = JsonUtils.toMap(additionalParams);
                TdLog.logInfo(this, "appAuthAction, params: " + params);
                authRequestBuilder.setAdditionalParameters(params);
            } catch (Exception ignored) {

            }
        }
    }

    public void startAuthorization(){
        AuthorizationService authService = null;
        try {
            // The service is disposed in the finally block whether or not the launch succeeded.
            authService = new AuthorizationService(activity);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            if (!toolbarColor.isEmpty())
                builder.setToolbarColor(ColorHelper.getNamedColor(activity, toolbarColor));

            Intent authIntent = authService.getAuthorizationRequestIntent(authConfig, builder.build());
            // The result comes back to the activity under this request code; that result Intent is
            // what handleAuthResponse takes.
            activity.startActivityForResult(authIntent, 123321);
        } catch (Exception e){
            TdLog.logError(this, "appAuthAction authorization error: " + e.getMessage());
        } finally {
            if (authService != null)
                authService.dispose();
        }
    }

    public Action handleAuthResponse(Intent data){

        // Both are read from the same result Intent, and each is null when the Intent does not
        // carry it.
        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
        AuthorizationException authException = AuthorizationException.fromIntent(data);

        // A successful response is dropped when no follow-up action was parsed.
        if (authResponse != null && authException == null && successAction != null){
            try {
                successAction.data.put("code", authResponse.authorizationCode);
                // JSONObject.put with a null value removes the key, so a response without state
                // leaves no "state" entry.
                successAction.data.put("state", authResponse.state);
            } catch (Exception ignore){ }

            if (!authResponse.additionalParameters.isEmpty()) {
                try {
                    // All extra response parameters are nested under one key as a single JSON
                    // value.
                    successAction.data.put("additional_params",
                            JsonUtils.wrapJson(authResponse.additionalParameters));
                } catch (Exception ignore) {}
            }

            return successAction;

        } else if (authException != null) {

            TdLog.logError(this, "appAuth authorization exception: " + authException.toString());
            // The error goes to the session listener as well as the log; the method still returns
            // null.
            SdkCore.sessionListener.onException(new Exception(authException));
        }

        // Also reached when the Intent holds neither a response nor an exception.
        return null;
    }
}
