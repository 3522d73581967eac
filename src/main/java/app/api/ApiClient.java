/*
 * Sends the app's authenticated HTTP requests through one shared OkHttp client and returns each
 * result as a Pair whose first value tells success and whose second holds JSON, a downloaded file
 * or an ApiError. The private constructor, reached only through getInstance, picks the base URL
 * from resources or a stored server preference, sets timeouts and optional certificate pinning,
 * then loads stored credentials, SSO and auth data into fields. newRequestBuilder and
 * addAuthHeaders stamp every request with those fields, while makeApiCall, uploadMultipart and
 * getConsultStatus run requests synchronously and map status codes and bodies to results.
 * handleAuthResponse routes a login reply to saveTokens, handleJwt or saveClientCredentials, which
 * clear the session before storing the credentials later requests send.
 */
package app.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.HttpCredentials;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.ProgressRequestBody;
import com.gardafen.members.sdk.data.SsoAuth;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.EventCategory;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.Translations;

import app.res.BoolRes;
import app.res.StringIds;
import app.ui.TdLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for making API calls
 */
@Instrumented
public final class ApiClient {

    /**
     * Only a template: the constructor derives a configured client from it with newBuilder and
     * replaces this field, so every request uses the configured copy.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private Context context;
    /**
     * Media type for every JSON POST body built here.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static and shared by all callers; resolveUrl and getConsultStatus read it, so it must be set
     * by the constructor before any request. When regional is set, a value of "eu" here before
     * construction selects the EU URL.
     */
    public static String baseUrl;
    private static ApiClient instance;
    /**
     * Static, but assigned by the constructor; sent as a header on every request, including
     * uploads.
     */
    public static String requestToken;
    /**
     * Precomputed Basic Authorization value, set from stored or newly received client credentials.
     */
    public String basicAuth = null;
    /**
     * Sent as a Bearer Authorization header; filled from the stored OAuth row or from a jwt_token
     * reply in saveTokens.
     */
    public String accessToken = null;
    /**
     * Sent in its own header whenever non-null, whichever credential type is active.
     */
    public String refreshToken = null;
    /**
     * Set only by handleJwt; its token is sent as one more Bearer Authorization header.
     */
    public AuthToken jwt;
    /**
     * The most recent call started by makeApiCall; each call overwrites it, so cancelCurrentCall
     * reaches only the latest one.
     */
    private Call currentCall;
    /**
     * Remembered per search endpoint so a new search on the same endpoint can cancel the one still
     * running.
     */
    private Call registrationsCall;
    private Call drugSearchCall;
    private Call allergySearchCall;
    /**
     * Set only when makeApiCall is asked to track a call; it keeps the last such call after later
     * untracked calls replace currentCall.
     */
    public Call trackedCall;
    /**
     * Sent as JSON text in a header; loaded from storage at construction and replaced by saveSso.
     */
    public JSONObject authSso;
    public JSONObject authData;
    /**
     * Read only by the constructor, so it must be set before the first getInstance call to have
     * any effect.
     */
    public static boolean regional; // regional baseUrl

    /**
     * Order matters: the base URL is settled first because certificate pinning derives its host
     * from it, and the client is rebuilt before credentials are loaded.
     */
    private ApiClient(Context context, String requestToken) {
        this.context = context;
        this.requestToken = requestToken;

        // With the regional flag, a base URL preset to "eu" maps to the EU resource and anything
        // else, including null, to the default regional URL.
        if (regional) {
            if (baseUrl != null && baseUrl.equals("eu")) {
                baseUrl = context.getResources().getString(StringIds.base_url_eu);
            } else {
                // default region
                baseUrl = context.getResources().getString(StringIds.base_url_regional);
            }
        } else {
            // Without the regional flag a base URL assigned before construction is kept; only a
            // null one falls back to the resource value.
            if (ApiClient.baseUrl == null) {
                baseUrl = context.getResources().getString(StringIds.base_url);
            }
        }

        // A stored server preference overrides every choice above, regional or not.
        String serverUrl = SdkCore.getPrefString("pref_server", null);
        if (serverUrl != null) {
            ApiClient.baseUrl = serverUrl;
        }

        // Default timeout is 120 seconds for connect, read and write; the short_timeouts resource
        // flag halves it to 60.
        int timeoutSeconds = 120;
        boolean isDebug = context.getResources().getBoolean(BoolRes.short_timeouts);
        if (isDebug) {
            timeoutSeconds = 60;
        }
        OkHttpClient.Builder builder = httpClient.newBuilder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS);

        boolean ssl = context.getResources().getBoolean(BoolRes.certificate_pinning);
        if (ssl) {
            try {
                String host = baseUrl.replace("https://", "");
                // A connection succeeds only if the server's chain matches one of these seven
                // SHA-256 pins; otherwise OkHttp raises SSLPeerUnverifiedException, which
                // makeApiCall reports to MainActivity.
                builder.certificatePinner(new CertificatePinner.Builder()
                        .add(host, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                        .add(host, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                        .add(host, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                        .add(host, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                        .add(host, "sha256/jQJTbIh0grw0/1TkHSumWb+Fs0Ggogr621gT3PvPKG0=")
                        .add(host, "sha256/FEzVOUp4dF3gI0ZVPRJhFbSJVXR+uQmMH65xhs1glH4=")
                        .add(host, "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
                        .build());
            } catch (Exception e) {
                // Construction is aborted rather than running without pins; since getInstance
                // assigns instance only after the constructor returns, the next getInstance call
                // tries again.
                TdLog.logError(this, " certificate pinning setup failed: " + e.getMessage());
                throw new IllegalStateException("Certificate pinning could not be configured for " + baseUrl, e);
            }
        }

        // From here on httpClient carries the timeouts and pins for every call.
        httpClient = builder.build();

        // In the SDK runtime the database credential tables are not read, so only SSO and auth
        // data are restored.
        if (!SdkUtils.isSdkRuntime()) {
            // Credentials
            HttpCredentials creds = new Select().from(HttpCredentials.class).executeSingle();

            // A complete stored user/password pair wins over the OAuth row; the OAuth row is read
            // only when no usable pair exists.
            if (creds != null && creds.user != null && creds.password != null) {
                basicAuth = okhttp3.Credentials.basic(creds.user, creds.password);

                // An empty stored refresh token is treated as none, so the refresh header is not
                // sent.
                if (creds.refreshToken != null && !creds.refreshToken.isEmpty()) {
                    refreshToken = creds.refreshToken;
                }
            } else {
                // OAuth token
                OauthParams token = new Select().from(OauthParams.class).executeSingle();
                if (token != null) {
                    accessToken = token.accessToken;
                    refreshToken = token.refreshToken;
                }
            }
        }

        // Both loaders run in every mode; a malformed stored value leaves the field null.
        loadSso();
        loadAuthData();
    }

    /**
     * addHeader appends rather than replaces, so with several credentials set each adds its own
     * Authorization header, in the order Basic, OAuth Bearer, JWT Bearer.
     */
    private void addAuthHeaders(Request.Builder builder) {
        if (basicAuth != null) {
            TdLog.logInfo(this, " http auth : [redacted]");
            builder.addHeader("Authorization", basicAuth);
        }

        // oauth
        if (accessToken != null) {
            TdLog.logInfo(this, " oauth access token: [redacted]");
            TdLog.logInfo(this, " oauth refresh token: [redacted]");
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }

        // Sent whenever present, alongside Basic or Bearer credentials alike.
        if (refreshToken != null) {
            builder.addHeader("oauth-refresh-token", refreshToken);
        }

        // optional JWT
        if (jwt != null && jwt.token != null) {
            TdLog.logInfo(this, " jwt auth : [redacted]");
            builder.addHeader("Authorization", "Bearer " + jwt.token);
        }

        // SSO and auth data are sent as their JSON text; they are not cleared by clearSession, so
        // they survive a credential change.
        if (authSso != null) {
            builder.addHeader("authentication-sso", authSso.toString());
        }

        if (authData != null) {
            builder.addHeader("authentication-data", authData.toString());
        }
    }

    /**
     * Shared starting point for JSON requests; FORCE_NETWORK bypasses any response cache so every
     * call reaches the server.
     */
    private Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        builder.addHeader("Accept", "application/json");
        builder.addHeader("Gardafen-API-Request-Token", requestToken);
        builder.addHeader("Mobile-APP-Request", SdkUtils.buildSdkParamsJson(context));
        addAuthHeaders(builder);
        return builder;
    }

    public static String resolveUrl(String url) {
        if (!(url.toLowerCase().startsWith("https") || url.toLowerCase().startsWith("http"))) {
            if (url.startsWith("/")) {
                return ApiClient.baseUrl + url;
            } else {
                return ApiClient.baseUrl + "/" + url;
            }
        } else {
            return url;
        }
    }

    /**
     * Synchronized so concurrent first calls build one instance; the context and token of that
     * first call are kept, and later arguments are ignored.
     */
    public static synchronized ApiClient getInstance(Context context, String token) {
        if (ApiClient.instance == null) {
            ApiClient.instance = new ApiClient(context, token);
        }
        return ApiClient.instance;
    }

    /**
     * Returns the non-empty "error" string of a JSON result, otherwise null: {"error":"x"} gives
     * "x", {"error":""} gives null, and an ApiError or JSONArray second value gives null.
     */
    public static String extractError(Pair<Boolean, ?> response) {
        String resultErrorMessage = null;
        if (response.second != null && response.second instanceof JSONObject) {
            JSONObject object = (JSONObject) response.second;
            String msg = object.optString("error");
            if (!msg.isEmpty()) {
                resultErrorMessage = msg;
            }
        }
        return resultErrorMessage;
    }

    public enum HttpMethod {
        GET,
        POST,
        HEAD,
        DELETE
    }

    /**
     * Maps a server reply to a code and user message; callers treat a first value of -1 as "no
     * error". The code comes from error_code, else response_code, else 0. Example:
     * {"error_code":2,"message":"m"} gives (2, "m"); {} gives code 0 with no message, so (-1, "").
     */
    public static Pair<Integer, String> parseErrorResponse(JSONObject response) {
        int errorCode = 0;
        String errorMessage = "";
        try {
            errorCode = response.getInt("error_code");
        } catch (JSONException e) {
            try {
                // If neither key parses, errorCode stays 0 and the reply is judged by the "valid"
                // and "registered" flags below.
                errorCode = response.getInt("response_code");
            } catch (Exception ignored) {
            }
        }
        switch (errorCode) {
            // An explicit -1 keeps the empty message, so the result is (-1, "").
            case -1:
                break;
            case 1:
                errorMessage = "The authentication token passed is not valid.";
                break;
            case 2:
                errorMessage = "Some required fields were not passed.";
                try {
                    // A server-supplied message replaces the default text when present.
                    errorMessage = response.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 3:
                errorMessage = "Invalid username and/or password.";
                break;
            case 4:
                errorMessage = "Can't Register Minor.";
                break;
            case 5:
                errorMessage = "Record not found.";
                break;
            case 6:
                // Codes 6, 23 and 24 call SdkCore.sessionListener for a support phone number, so
                // it must be set before such replies are parsed.
                errorMessage = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call " + SdkCore.sessionListener.getSupportPhoneNumber() + ".";
                break;
            case 7:
                errorMessage = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n If you have forgotten your password, use the Reset Password button.";
                break;
            case 20:
                errorMessage = "Access Denied.";
                break;
            case 21:
                errorMessage = "Login Expired.";
                break;
            case 22:
                errorMessage = "Not Eligible for Registration.";
                try {
                    errorMessage = response.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 23:
                errorMessage = "We were unable to process your registration. Please contact the Call Center at " + SdkCore.sessionListener.getSupportPhoneNumber() + ".";
                break;
            case 24:
                errorMessage = "We were unable to process your unregister request. Please contact the Call Center at " + SdkCore.sessionListener.getSupportPhoneNumber() + ".";
                break;
            case 25:
                errorMessage = "Action Failed.";
                break;
            // Code 100 becomes 9, or sdk_error_code when present; without sdk_error_message the
            // message stays empty and the result still collapses to (-1, "").
            case 100:
                errorCode = 9;
                if (response.has("sdk_error_code")) {
                    errorCode = response.optInt("sdk_error_code");
                }
                if (response.has("sdk_error_message")) {
                    errorMessage = response.optString("sdk_error_message");
                }
                break;
            case 500:
                errorMessage = "Uncaught Exception - internal error.";
                break;
            // For code 0: {"valid":false} gives (7, "Member Not Valid"),
            // {"valid":true,"registered":false} gives (1, "Member not registered"), and any other
            // shape gives (-1, "").
            case 0:
                if (response.has("valid") && !response.optBoolean("valid")) {
                    errorCode = 7;
                    errorMessage = "Member Not Valid";
                } else if (response.has("valid") && response.optBoolean("valid") && response.has("registered") && !response.optBoolean("registered")) {
                    errorCode = 1;
                    errorMessage = "Member not registered";
                }
                break;
            // Any unlisted code, such as 42, yields "No Response" and is returned with its own
            // code.
            default:
                errorMessage = "No Response";
                break;
        }
        // The message decides the result: any non-empty message keeps its code, and an empty one
        // always reports -1.
        if (!errorMessage.isEmpty()) {
            return new Pair<>(errorCode, errorMessage);
        } else {
            return new Pair<>(-1, errorMessage);
        }
    }

    /**
     * Replaces only the final occurrence: ("png", "jpg", "a.png.png") gives "a.png.jpg"; a missing
     * search string returns the input unchanged.
     */
    public static String replaceLast(String search, String replace, String input) {
        int lastIndex = input.lastIndexOf(search);
        if (lastIndex == -1) {
            // If the string to be replaced is not found, return the original input
            return input;
        }
        // Construct the new string by taking the substring before the found position
        // and concatenating it with the replacement string, followed by the substring after the found position
        return input.substring(0, lastIndex) + replace + input.substring(lastIndex + search.length());
    }

    /**
     * authData is overwritten even when the reply has no "data" object, so the header stops being
     * sent; the stored copy is replaced only when a new object exists.
     */
    private void saveAuthData(JSONObject data) {
        authData = data.optJSONObject("data");
        if (authData != null) {
            SdkCore.sdkHelper.clearAuthData();
            SdkCore.sdkHelper.saveAuthData(authData);
        }
    }

    /**
     * clearSession runs first so Basic and OAuth credentials and stored credentials are gone and
     * only the new JWT is sent as a Bearer credential.
     */
    private void handleJwt(JSONObject json) {
        clearSession();
        jwt = new AuthToken(json);
        // the signed-in session's token, which the polling services wait for
        SdkCore.authToken = jwt.token;
    }

    /**
     * Like saveAuthData: a reply without authentication_sso nulls the in-memory value but leaves
     * the stored one.
     */
    private void saveSso(JSONObject data) {
        authSso = data.optJSONObject("authentication_sso");
        if (authSso != null) {
            SdkCore.sdkHelper.clearSso();
            SdkCore.sdkHelper.saveSso(authSso);
        }
    }

    /**
     * Used only for 200 replies whose content type makeApiCall classed as a file. The type must
     * map to an extension, and the file goes to the shared directory under a fixed name plus that
     * extension, so a new download of the same type overwrites the last one.
     */
    private Pair<Boolean, ?> downloadFile(ResponseBody body) {
        try {
            String contentType = body.contentType().toString();
            String fileExtension = FileResponse.extensionFor(contentType);
            if (fileExtension == null) {
                String msg = "Unsupported file type downloaded: " + contentType;
                SdkCore.sessionListener.onException(new Exception(msg));
                return new Pair<>(false, new ApiError(500, "Failed to download file"));
            }
            // Write the file to disk
            File saveFile = new File(SdkUtils.getSharedDirectory(context), "gardafen." + fileExtension);
            // The finally block closes both the sink and the response body even if writing fails;
            // the exception then reaches the outer catch.
            BufferedSink sink = Okio.buffer(Okio.sink(saveFile));
            try {
                sink.writeAll(body.source());
            } finally {
                sink.close();
                body.close();
            }
            // An empty or missing file counts as a failed download.
            if (saveFile.exists() && saveFile.length() != 0) {
                return new Pair<>(true, new FileResponse(saveFile, contentType));
            } else {
                return new Pair<>(false, new ApiError(500, "Failed to download file"));
            }
        } catch (Exception e) {
            return new Pair<>(false, new ApiError(500, "Failed to write file to disk"));
        }
    }

    /**
     * Builds key=value pairs joined by "&": values are URL-encoded as UTF-8 from toString, keys
     * are not encoded, and order follows HashMap iteration. Example: {"term":"a b"} gives
     * "term=a+b". Each entry is removed as it is read, so the caller's map is empty afterwards; a
     * null value throws.
     */
    private String encodeParams(HashMap<String, ?> params) throws Exception {
        String urlParams = "";
        Iterator<? extends Map.Entry<String, ?>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            String param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
            if (urlParams.isEmpty()) {
                urlParams += param;
            } else {
                urlParams += "&" + param;
            }
            iterator.remove();
        }
        return urlParams;
    }

    /**
     * Parse failures are swallowed, leaving authData as it was.
     */
    private void loadAuthData() {
        AuthData data = SdkCore.sdkHelper.getAuthData();
        if (data != null && data.authData != null) {
            try {
                authData = new JSONObject(data.authData);
            } catch (JSONException ignored) {
            }
        }
    }

    private void loadSso() {
        SsoAuth data = SdkCore.sdkHelper.getSso();
        if (data != null && data.authentication != null) {
            try {
                authSso = new JSONObject(data.authentication);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Cancels the earlier call for the same search endpoint, matched by the exact URL string, so
     * only the newest term's request stays live; the canceled call returns false. On success the
     * term is returned with the data so callers can match results to what was typed.
     */
    public Pair<String, JSONObject> searchWithCancel(final MainActivity activity, final String text, final String url) {
        // make api call then update view
        if (url.equals("/ehr/allergy_search_v2") && allergySearchCall != null && !allergySearchCall.isCanceled()) {
            allergySearchCall.cancel();
        } else if (url.equals("ehr/drug_search") && drugSearchCall != null && !drugSearchCall.isCanceled()) {
            drugSearchCall.cancel();
        }
        HashMap<String, Object> searchParams = new HashMap<>();
        searchParams.put("term", text);
        final Pair<Boolean, ?> searchResponse = makeApiCall(HttpMethod.GET, url, searchParams, false);
        if (searchResponse.first) {
            final JSONObject data = (JSONObject) searchResponse.second;
            final Pair<Integer, String> parsed = parseErrorResponse(data);
            // A reply whose parsed error code is not -1 is an error: the alert is posted with
            // runOnUiThread and (null, null) returned.
            if (parsed.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showAlert(parsed.second);
                    }
                });
                return new Pair<String, JSONObject>(null, null);
            } else {
                return new Pair<String, JSONObject>(text, data);
            }
        } else {
            return new Pair<String, JSONObject>(null, null);
        }
    }

    /**
     * Same cancel-then-search pattern as searchWithCancel, for the fixed registrations_search
     * path.
     */
    public Pair<Boolean, JSONObject> searchRegistrations(final MainActivity activity, String term) {
        if (registrationsCall != null && !registrationsCall.isCanceled()) {
            registrationsCall.cancel();
        }
        HashMap<String, Object> searchParams = new HashMap<>();
        searchParams.put("term", term);
        final Pair<Boolean, ?> response = makeApiCall(HttpMethod.GET, "registrations_search", searchParams, false);
        if (response.first) {
            final Pair<Integer, String> parsed = parseErrorResponse((JSONObject) response.second);
            if (parsed.first != -1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showAlert(parsed.second);
                        // Tracking is turned back on only after an error alert has been shown.
                        SdkCore.trackingEnabled = true;
                    }
                });
                return new Pair<Boolean, JSONObject>(false, null);
            } else {
                return new Pair<Boolean, JSONObject>(true, (JSONObject) response.second);
            }
        } else {
            return new Pair<Boolean, JSONObject>(false, null);
        }
    }

    /**
     * Reaches only the latest makeApiCall call; uploads and consult status requests are not
     * recorded in currentCall.
     */
    public void cancelCurrentCall() {
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    /**
     * Drops all in-memory credentials, including the JWT, but keeps SSO and auth data; stored
     * credentials are cleared only outside the SDK runtime.
     */
    public void clearSession() {
        jwt = null;
        accessToken = null;
        refreshToken = null;
        basicAuth = null;
        if (!SdkUtils.isSdkRuntime()) {
            SdkCore.sdkHelper.clearCredentials();
        }
    }

    /**
     * Posts {"consultation_id": id} straight to baseUrl plus "/consult_status" instead of going
     * through makeApiCall, so lastEventTime and currentCall are not touched. Returns the parsed
     * JSON on 200, and null for an empty id, any other status or any exception.
     */
    public JSONObject getConsultStatus(String consultId) {
        JSONObject jsonResponse = null;
        TdLog.logInfo(this, " getConsultStatus: " + consultId);
        if (consultId.isEmpty()) {
            return null;
        }
        try {
            Request.Builder builder = newRequestBuilder();
            JSONObject postData = new JSONObject();
            postData.put("consultation_id", consultId);

            RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, postData.toString());
            builder.post(postBody);
            builder.addHeader("Content-Type", "application/json");

            String urlWithoutParams = baseUrl + "/consult_status";
            builder.url(urlWithoutParams);
            Request request = OkHttp3Instrumentation.build(builder);
            Response response = OkHttp3Instrumentation.newCall(httpClient, request).execute();
            if (response.code() == 200) {
                String responseString = response.body().string();
                jsonResponse = new JSONObject(responseString);
            } else {
                TdLog.logError(this, " getConsultStatus Code: " + response.code());
                // The unread body is closed so the connection is released.
                response.body().close();
            }
        } catch (Exception e) {
            TdLog.logError(this, " getConsultStatus Exception: " + e.getMessage());
        }
        return jsonResponse;
    }

    /**
     * Runs one blocking request and returns (true, JSONObject, JSONArray or FileResponse) on 200,
     * otherwise (false, ApiError). GET, HEAD and DELETE put params in the query string and empty
     * the caller's map; POST sends them as JSON, adding user_data to that map.
     */
    public Pair<Boolean, ?> makeApiCall(HttpMethod method, String url, HashMap<String, Object> params, boolean isTracked) {
        // Token refreshes do not count as activity, so they leave lastEventTime alone.
        if (!url.equals("authentication/token_refresh")) {
            SdkCore.lastEventTime = System.currentTimeMillis();
        }
        String missing_member_id = null; // for logging purpose
        if (SdkCore.sessionListener != null) {
            // A consult request lacking member_id is only reported to the session listener; the
            // request is still sent.
            if (url.contains("screens/request_consult/new") && params != null) {
                Object memberId = params.get("member_id");
                if (memberId == null) {
                    missing_member_id = "makeApiCall: no member_id";
                    SdkCore.sessionListener.onException(new Exception(missing_member_id));
                } else if (memberId.toString().isEmpty()) {
                    missing_member_id = "makeApiCall, member_id empty";
                    SdkCore.sessionListener.onException(new Exception(missing_member_id));
                }
            }
        }

        Call call = null;
        try {
            String urlWithoutParams = ApiClient.resolveUrl(url);
            Request.Builder builder = newRequestBuilder();

            // Method
            switch (method) {
                case GET:
                    builder.get();
                    break;
                case HEAD:
                    builder.head();
                    break;
                case DELETE:
                    builder.delete();
            }

            // Example: GET "users" with {"id":5} is sent to baseUrl + "/users?id=5"; with null
            // params no "?" is added.
            if (method == HttpMethod.GET || method == HttpMethod.HEAD || method == HttpMethod.DELETE) {
                if (params != null) {
                    final String urlParams = this.encodeParams(params);
                    urlWithoutParams += "?" + urlParams;
                }
            } else {
                // A null map is replaced so user_data can still be attached to the body.
                if (params == null) {
                    params = new HashMap<>();
                }
                // attach user data if we have it
                User user = SdkCore.sdkHelper.getUser();
                if (user != null && user.data != null) {
                    params.put("user_data", user.data);
                }

                final JSONObject jsonobj = JsonUtils.wrapJson(params);
                final String paramsString = jsonobj.toString();
                final RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, paramsString);
                TdLog.logInfo(this, " POST body: [redacted]");

                builder.post(postBody);
                builder.addHeader("Content-Type", "application/json");
            }

            TdLog.logInfo(this, " url: " + urlWithoutParams);
            builder.url(urlWithoutParams);
            Request request = OkHttp3Instrumentation.build(builder);
            TdLog.logInfo(this, "headers: " + request.headers().names());
            call = OkHttp3Instrumentation.newCall(httpClient, request);

            // Stored under the exact URL string given, which is how the search methods find the
            // call to cancel.
            if (url.equals("registrations_search")) {
                registrationsCall = call;
            } else if (url.equals("ehr/drug_search")) {
                drugSearchCall = call;
            } else if (url.equals("/ehr/allergy_search_v2")) {
                allergySearchCall = call;
            }

            if (isTracked) {
                trackedCall = call;
            }
            currentCall = call;

            // execute blocks the calling thread until the reply or failure.
            Response response = call.execute();
            String responseString;
            TdLog.logInfo(this, " code: " + response.code());
            if (response.code() == 200) {
                try {
                    // File content types are handed to downloadFile, which consumes and closes the
                    // body.
                    String contentType = response.body().contentType().toString();
                    if (FileResponse.MimeTypeResolver.isFileContentType(contentType)) {
                        return downloadFile(response.body());
                    }
                    responseString = response.body().string();
                    TdLog.logInfo(this, " response: " + responseString);
                    // An object is tried first, then an array; if neither parses, the exception
                    // reaches the catch below and a 500 ApiError is returned.
                    try {
                        return new Pair<>(true, new JSONObject(responseString));
                    } catch (JSONException e) {
                        return new Pair<>(true, new JSONArray(responseString));
                    }
                } catch (Exception e) {
                    TdLog.logError(this, " response exception: " + e.getMessage());
                    return new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
                }
            } else {
                // The translated default message is kept unless the body is JSON with an "error"
                // key; any failure in this block, including a null listener, also keeps the
                // default. The real status code goes into the ApiError.
                responseString = Translations.getErrorMessage();
                String errorMessage = responseString;
                try {
                    responseString = response.body().string();
                    TdLog.logInfo(this, " response: " + responseString);
                    String stackMessage = "makeApiCall for url: " + url + " error code: " + response.code() + ", response: " + responseString;
                    SdkCore.sessionListener.onEvent(EventCategory.NETWORK, stackMessage);
                    JSONObject object = new JSONObject(responseString);
                    errorMessage = object.optString("error", errorMessage);
                } catch (Exception ignored) {
                }
                return new Pair<>(false, new ApiError(response.code(), errorMessage));
            }
        } catch (SSLPeerUnverifiedException exception) {
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                mainActivity.onCertificatePinningFailed();
            }
            // print exception
            TdLog.logError(this, " api call exception: " + exception.getClass() + " : " + exception.getMessage());
            return new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
        } catch (Exception exception) {
            // print exception
            TdLog.logError(this, " api call exception: " + exception.getClass() + " : " + exception.getMessage());
            // a canceled call gets an empty error message
            final String errorMessage = (call != null && call.isCanceled()) ? "" : Translations.getErrorMessage();
            return new Pair<>(false, new ApiError(500, errorMessage));
        }
    }

    /**
     * Uploads one photo as a single multipart form part streamed through ProgressRequestBody,
     * which reports progress to the listener. Unlike makeApiCall it builds its own headers, skips
     * FORCE_NETWORK and lastEventTime, and is not stored in currentCall; the same auth headers are
     * still added.
     */
    public Pair<Boolean, ?> uploadMultipart(String url, Photo photo, HashMap<String, ?> params, ProgressRequestBody.ProgressListener progressListener) {
        Request request;
        try {
            String urlWithParams = ApiClient.resolveUrl(url);
            TdLog.logInfo(this, " makeMultiPartApiCall, url: " + url + " ,params: [redacted]");

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder("GardafenMultiPartBoundary").setType(MultipartBody.FORM);
            final Headers header;
            StringBuilder Content_type = new StringBuilder();
            // Example: "Scan.PNG" is lowercased and its last "png" becomes "jpg", giving
            // "scan.jpg"; names not ending in .png keep their case.
            String filename = photo.uploadFilename.replace(":nopm:", "");
            if (filename.toLowerCase().endsWith(".png")) {
                filename = replaceLast("png", "jpg", filename.toLowerCase());
            }
            Content_type.append("form-data");
            Content_type.append("; name=");
            Content_type.append(photo.title);
            Content_type.append("; filename=\"");
            Content_type.append(filename);
            Content_type.append("\"");
            // These two keys go first, in this fixed order, and are then removed from the caller's
            // map so the loop below does not repeat them. Example: {"member_id":7,"x":1} gives
            // form-data; name=T; filename="f"; member_id=7; x=1.
            final String[] essential_params = new String[]{"attachment_type_cd",
                    "member_id"};
            if (params != null) {
                for (String string : essential_params) {
                    if (params.containsKey(string)) {
                        Content_type.append("; ");
                        Content_type.append(string);
                        Content_type.append("=");
                        Content_type.append(params.get(string));
                    }
                    params.remove(string);
                }
            }

            // additional params
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    Content_type.append("; ");
                    Content_type.append(entry.getKey());
                    Content_type.append("=");
                    Content_type.append(entry.getValue());
                }
            }

            // addUnsafeNonAscii lets non-ASCII text from titles, filenames or params pass into the
            // header value.
            header = new Headers.Builder().addUnsafeNonAscii("Content-Disposition", Content_type.toString()).build();
            RequestBody requestBody = new ProgressRequestBody(context, photo, progressListener);
            requestBodyBuilder.addPart(header, requestBody);

            // The request is tagged with the photo's uuid and carries its own Accept and
            // connection headers instead of those from newRequestBuilder.
            Request.Builder builder = new Request.Builder()
                    .addHeader("Accept", "application/json,text/plain")
                    .addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader("Gardafen-API-Request-Token", requestToken)
                    .addHeader("Mobile-APP-Request", SdkUtils.buildSdkParamsJson(context))
                    .tag(photo.uuid)
                    .url(urlWithParams)
                    .post(requestBodyBuilder.build());

            addAuthHeaders(builder);
            request = OkHttp3Instrumentation.build(builder);
            TdLog.logInfo(this, " url: " + urlWithParams);
            final Response response = OkHttp3Instrumentation.newCall(httpClient, request).execute();
            TdLog.logInfo(this, " code: " + response.code());
            if (response.code() == 200) {
                try {
                    String responseString = response.body().string();
                    TdLog.logInfo(this, " response: " + responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    return new Pair<>(true, jsonObject);
                } catch (Exception e) {
                    TdLog.logError(this, " response exception: " + e.getMessage());
                    return new Pair<>(false, new ApiError(500, Translations.getErrorMessage()));
                }
            } else {
                String responseString = Translations.getErrorMessage();
                String errorMessage = responseString;
                try {
                    responseString = response.body().string();
                    TdLog.logInfo(this, " response: " + responseString);
                    JSONObject object = new JSONObject(responseString);
                    // Unlike makeApiCall, a JSON error body without an "error" key yields an empty
                    // message rather than the default one.
                    errorMessage = object.optString("error");
                } catch (Exception ignored) {
                }
                return new Pair<>(false, new ApiError(response.code(), errorMessage));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // print exception
            TdLog.logError(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            final String errorMessage = Translations.getErrorMessage();
            return new Pair<>(false, new ApiError(500, errorMessage));
        }
    }

    /**
     * Precedence: jwt_token with refresh_token goes to saveTokens, jwt_token alone to handleJwt,
     * and person_id or a client_id/client_token pair to saveClientCredentials. SSO and auth data
     * are refreshed after any of these, or with none of them.
     */
    public void handleAuthResponse(JSONObject response) {
        if (response.has("jwt_token") && response.has("refresh_token")) {
            saveTokens(response);
        } else if (response.has("jwt_token")) {
            handleJwt(response);
        } else if (response.has("person_id") || (response.has("client_id") && response.has("client_token"))) {
            saveClientCredentials(response);
        }
        saveSso(response);
        saveAuthData(response);
    }

    /**
     * client_id and client_token replace person_id and authentication_token only when both are
     * non-empty. The first stored credential row is updated in place if one exists, otherwise a
     * new one is made.
     */
    public void saveClientCredentials(JSONObject response) {
        clearSession();
        String member_id = response.optString("person_id");
        String authToken = response.optString("authentication_token");
        String twoFactorToken = response.optString("two_factor_token");

        String client_id = response.optString("client_id");
        String client_token = response.optString("client_token");
        String client_refresh_token = response.optString("client_refresh_token");

        if (!client_id.isEmpty() && !client_token.isEmpty()) {
            // prefer client_id when both are available
            member_id = client_id;
            authToken = client_token;
        }

        List<HttpCredentials> httpCredentials = null;
        if (!SdkUtils.isSdkRuntime()) {
            httpCredentials = new Select().from(HttpCredentials.class).execute();
        }
        HttpCredentials credentials;
        if (httpCredentials != null && httpCredentials.size() != 0) {
            credentials = httpCredentials.get(0);
        } else {
            credentials = new HttpCredentials();
        }
        // Basic auth is always built from the chosen pair, even if its values are empty.
        basicAuth = okhttp3.Credentials.basic(member_id, authToken);
        // The in-memory refresh token was nulled by clearSession and is set again only when a
        // non-empty one arrived; the stored row gets the value even when empty.
        if (!client_refresh_token.isEmpty()) {
            refreshToken = client_refresh_token;
        }
        credentials.user = member_id;
        credentials.password = authToken;
        credentials.refreshToken = client_refresh_token;
        // An empty two-factor token leaves any stored one on the reused row unchanged.
        if (!twoFactorToken.isEmpty()) {
            credentials.twoFactorToken = twoFactorToken;
        }
        if (!SdkUtils.isSdkRuntime()) {
            // save to db
            credentials.save();
        }
    }

    /**
     * The jwt_token becomes the OAuth access token sent as a Bearer header, and both tokens go to
     * a new OauthParams row saved only outside the SDK runtime after stored credentials are
     * cleared.
     */
    public void saveTokens(final JSONObject response) {
        clearSession();
        accessToken = response.optString("jwt_token");
        refreshToken = response.optString("refresh_token");
        OauthParams params = new OauthParams();
        params.accessToken = accessToken;
        params.refreshToken = refreshToken;
        if (!SdkUtils.isSdkRuntime()) {
            SdkCore.sdkHelper.clearCredentials();
            params.save();
        }
    }

}
