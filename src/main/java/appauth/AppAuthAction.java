package appauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.ScreenParser;

import authservice.AuthLauncher;

import app.ui.ColorHelper;
import app.ui.DebugLog;

import browser.TabsIntent;

import java.util.HashMap;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONObject;

public final class AppAuthAction {

    private Activity activity;

    private Action actionData;

    private AuthorizationRequest authConfig;

    private Action successAction;

    private String toolbarColor = "";

    public AppAuthAction(Activity activity, Action actionData) {

        this.activity = activity;
        this.actionData = actionData;

        try {
            AuthorizationRequest.Builder authRequestBuilder = createAuthRequestBuilder(buildServiceConfiguration());
            applyOptionalParams(authRequestBuilder);

            toolbarColor = actionData.data.optString("toolbar_color");

            authConfig = authRequestBuilder.build();

            successAction = ScreenParser.parseAction(actionData.data.optJSONObject("oAuth_success_action"));
            DebugLog.logInfo(this, "postAuthAction: " + successAction);
        } catch (Exception e) {
            DebugLog.logError(this, "appAuthAction error: " + e.getMessage());
        }
    }

    private AuthorizationRequest.Builder createAuthRequestBuilder(AuthorizationServiceConfiguration serviceConfiguration){

        String clientId = actionData.data.optString("client_id");
        DebugLog.logInfo(this, "appAuthAction, clientId: " + clientId);

        Uri redirectUri = Uri.parse(actionData.data.optString("redirect_uri"));
        DebugLog.logInfo(this, "appAuthAction, redirectUri: " + redirectUri);

        String responseType = actionData.data.optString("response_type");
        if (responseType.isEmpty())
            responseType = "code";

        DebugLog.logInfo(this, "appAuthAction, response_type: " + responseType);

        return new AuthorizationRequest.Builder(serviceConfiguration, clientId, responseType, redirectUri);
    }

    private AuthorizationServiceConfiguration buildServiceConfiguration() throws NullPointerException{

        Uri authorizationEndpoint = Uri.parse(actionData.value);
        DebugLog.logInfo(this, "appAuthAction, authorizeUri: " + authorizationEndpoint);
        Uri tokenEndpoint = Uri.parse(actionData.data.optString("token_endpoint"));
        DebugLog.logInfo(this, "appAuthAction, tokenUri: " + tokenEndpoint);
        return new AuthorizationServiceConfiguration(authorizationEndpoint, tokenEndpoint);

    }

    private void applyOptionalParams(AuthorizationRequest.Builder authRequestBuilder){

        String state = actionData.data.optString("state");
        if (!state.isEmpty())
            authRequestBuilder.p(state);

        String codeVerifier = actionData.data.optString("code_verifier");
        String codeChallenge = actionData.data.optString("code_challenge");
        String codeChallengeMethod = actionData.data.optString("code_challenge_method");

        if (!codeChallenge.isEmpty() && !codeChallengeMethod.isEmpty()){

            DebugLog.logInfo(this, "appAuthAction, codeChallenge: " + codeChallenge
                    + ", method: " + codeChallengeMethod);


            // Always override verifier even if is empty
            authRequestBuilder.setCodeVerifier(
                    codeVerifier.isEmpty() ? "___________________________________________" : codeVerifier,
                    codeChallenge,
                    codeChallengeMethod);

        } else if (!codeVerifier.isEmpty()) {
                authRequestBuilder.e(codeVerifier);
        } else {
                authRequestBuilder.e(null);
        }

        String scope = actionData.data.optString("scope");
        if (!scope.isEmpty()) {
            DebugLog.logInfo(this, "appAuthAction, scope: " + scope);
            authRequestBuilder.m(scope);
        }

        String loginHint = actionData.data.optString("login_hint");
        if (!loginHint.isEmpty()) {
            DebugLog.logInfo(this, "appAuthAction, loginHint: " + loginHint);
            authRequestBuilder.h(loginHint);
        }

        JSONObject additionalParams = actionData.data.optJSONObject("auth_params");
        if (additionalParams != null){
            try {
                HashMap<String, String> params = JsonUtils.toMap(additionalParams);
                DebugLog.logInfo(this, "appAuthAction, params: " + params);
                authRequestBuilder.setAdditionalParameters(params);
            } catch (Exception ignored) {

            }
        }
    }

    public void startAuthorization(){
        try {
            AuthLauncher authService = new AuthLauncher(activity);

            TabsIntent.Builder builder = new TabsIntent.Builder();
            if (!toolbarColor.isEmpty())
                builder.setToolbarColor(ColorHelper.getNamedColor(activity, toolbarColor));

            Intent authIntent = authService.getAuthorizationIntent(authConfig, builder.build());
            activity.startActivityForResult(authIntent, 123321);
        } catch (Exception e){
            DebugLog.logError(this, "appAuthAction authorization error: " + e.getMessage());
        }
    }

    public Action handleAuthResponse(Intent data){

        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
        AuthorizationException authException = AuthorizationException.fromIntent(data);

        if (authResponse != null && authException == null && successAction != null){
            try {
                successAction.data.put("code", authResponse.d);
                successAction.data.put("state", authResponse.b);
            } catch (Exception ignore){ }

            if (!authResponse.i.isEmpty()) {
                try {
                    successAction.data.put("additional_params",
                            JsonUtils.wrapJson(authResponse.i));
                } catch (Exception ignore) {}
            }

            return successAction;

        } else if (authException != null) {

            DebugLog.logError(this, "appAuth authorization exception: " + authException.toString());
            SdkCore.sessionListener.logException(new Exception(authException));
        }

        return null;
    }
}
