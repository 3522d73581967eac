/*
 * Runs a SafetyNet attestation at start-up and reacts to the answer. start stores the session id,
 * then either sends the request at once or waits for a connectivity broadcast, provided a resource
 * flag allows it and the SDK is not ready. sendAttestationRequest records the nonce, request time
 * and APK digests. After verifyJwsSignature checks the signature, certificate dates and hostname,
 * validatePayload compares those values with the signed payload. A failed check or a bad integrity
 * verdict flags the device and shows a warning screen, with failureReason added to the reported
 * event; unavailable services, null answers and API failures are only reported.
 */
package safetynet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.OnActionListener;

import com.gardafen.members.sdk.utils.EventCategory;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.res.BoolRes;

import app.ui.TdLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

import org.json.JSONObject;


public final class SafetyNetRootCheck {


    /**
     * Set only while waiting for connectivity. The callbacks unregister it without clearing the
     * field, so stop may unregister it again, which unregisterConnectivityReceiver tolerates.
     */
    private BroadcastReceiver receiver;

    private static final CertificateHostnameVerifier hostnameVerifier = new CertificateHostnameVerifier();

    /**
     * Upper limit on the payload timestamp minus requestTimeMillis.
     */
    private static int maxResponseAgeMs = 120000;      // 2 min
    /**
     * Supplies the random leading bytes of each nonce.
     */
    private final Random random = new SecureRandom();

    /**
     * apkCertDigests, apkDigest, nonce and requestTimeMillis are captured in
     * sendAttestationRequest and read back in validatePayload; a later request overwrites them.
     */
    private List<String> apkCertDigests;
    private String apkDigest;
    /**
     * Message from the check that failed; it is appended to the rooted-device event.
     */
    private String failureReason;
    private MainActivity activity;

    private byte[] nonce;
    private long requestTimeMillis;

    /**
     * Passed to attest as its API key argument; while it is null, startRootCheck does nothing.
     */
    private String sessionId;

    public SafetyNetRootCheck(MainActivity activity) {

        this.activity = activity;
    }

    private static List<String> getApkSigningDigests(Context ctx, String pkgName) {
        List<String> signatures = new ArrayList<>();

        PackageManager pm = ctx.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return signatures;
        }

        // Digests keep the order of pkgInfo.signatures, which matters because validatePayload
        // compares them as ordered arrays.
        for (Signature signature : pkgInfo.signatures) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                byte[] fingerPrint = md.digest();
                // NO_WRAP keeps the Base64 text on one line so it can equal the digest strings in
                // the payload.
                String encoded = Base64.encodeToString(fingerPrint, Base64.NO_WRAP);
                signatures.add(encoded);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return signatures;
    }

    private static String getApkDigest(Context ctx) {
        String encoded = Base64.encodeToString(computeApkSha256(ctx), Base64.NO_WRAP);
        return encoded;
    }

    private static byte[] computeApkSha256(Context ctx) {
        String apkPath = ctx.getPackageCodePath();
        try {
            // Any error while opening or reading the APK file yields null.
            return digestStream(new FileInputStream(apkPath), "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceInfo() {

        // Comma-separated: manufacturer, model, "Android " plus the release, then the build id. It
        // is embedded in event paths.
        return Build.MANUFACTURER + ", " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + Build.ID;
    }

    private static byte[] digestStream(InputStream stream, String algorithm) throws Throwable {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try {
            DigestInputStream digestStream = new DigestInputStream(stream, md);
            byte[] buf = new byte[2048];
            // The loop body is empty because reading through DigestInputStream already feeds every
            // byte into md.
            while (digestStream.read(buf) != -1) {

            }
            digestStream.close();
        } finally {
            // The source stream is closed even if reading fails; the digest is taken only after
            // the whole file has been read.
            stream.close();
        }
        return md.digest();
    }

    private String getPlayServicesVersion() {
        String version;
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) {
            version = "no package manager";
        } else {
            try {
                GoogleApiAvailability.getInstance();
                // Used in event paths; a fixed message replaces the version when the package
                // manager or the package is missing.
                version = packageManager.getPackageInfo("com.google.android.gms", 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {


                version = "play services package not found";

            }
        }
        return version;
    }

    private byte[] buildNonce(String data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // 24 random bytes come first, then the given text. With a 13-digit millisecond time and a
        // 36-character UUID, the nonce is 73 bytes.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);

        try {
            bos.write(bytes);
            // getBytes uses the platform default charset; the text here is only digits, letters
            // and hyphens.
            bos.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    private void startRootCheck() {

        // All three must hold: the root_check_enabled resource is true, the SDK is not ready yet,
        // and start supplied a session id.
        boolean mustCheckIfRooted = activity.getResources().getBoolean(BoolRes.root_check_enabled) && !SdkCore.isReady && sessionId != null;
        if (!mustCheckIfRooted){
            return;
        }

        // 0 means Play services are available
        boolean isSafetyNetAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0);

        // Without Play services, no request is made and no warning is shown; the event carries the
        // services version and device info.
        if (!isSafetyNetAvailable) {

            TdLog.logError(this, "Error: SafetyNet Attestation API is not available");
            SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/root_check_not_available/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkCore.dispatchPending();

            return;
        }

        boolean isNetworkAvailable = SdkUtils.isNetworkConnected(activity);
        TdLog.logInfo(this, "initializing, isNetworkAvailable " + isNetworkAvailable);

        if (isNetworkAvailable) {
            sendAttestationRequest();

        } else {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isNetworkAvailable = SdkUtils.isNetworkConnected(context);
                    TdLog.logInfo(this, "connectivity change event, isNetworkAvailable " + isNetworkAvailable);

                    // Checking receiver before clearing it means only the first connected
                    // broadcast sends a request, even if more broadcasts are already queued.
                    if (isNetworkAvailable && receiver != null) {
                        unregisterConnectivityReceiver();
                        receiver = null;
                        sendAttestationRequest();
                    }
                }
            };

            // The receiver stays registered until a connection appears, an attestation callback
            // runs, or stop is called.
            activity.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    private void showRootedDeviceWarning() {

        // The rooted flag and the event are set before the screen lookup, so they hold even when
        // no warning can be shown.
        SdkCore.isRooted = true;
        String rootCheckInfo = getDeviceInfo();
        if (failureReason != null) {
            rootCheckInfo = rootCheckInfo + ", " + failureReason;
        }
        SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/rooted_device/" + rootCheckInfo);
        SdkCore.dispatchPending();
        Screen screen = SdkCore.sdkHelper.findByName("RootedDeviceWarning");

        if (screen == null) {
            // Without a screen named RootedDeviceWarning, only the event is sent and start-up is
            // not held back.
            SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/root_check_no_warning_screen/RootedDeviceWarning screen not found");
            SdkCore.dispatchPending();
            return;
        }

        boolean pBool = screen.data.containsKey("screen_data");
        String dataAlertTitle = "";
        String dataAlertMessage = "";

        if (pBool) {
            Object object = screen.data.get("screen_data");
            if (object instanceof JSONObject) {
                JSONObject pData = (JSONObject) object;
                dataAlertTitle = pData.optString("alert_title");
                dataAlertMessage = pData.optString("alert_message");
                // do_not_show true skips the alert entirely. Title and message stay empty when
                // screen_data is absent or not a JSONObject.
                pBool = pData.optBoolean("do_not_show");
                if (pBool) {
                    return;
                }
            }
        }

        // Only fields named continueButton and exitButton get listeners. Continue clears
        // rootCheckPending and resumes the flow; exit finishes the activity.
        for (Field2 field : screen.fields) {
            if (field.name.equals("continueButton")) {
                field.clickActionListener = new OnActionListener() {
                    @Override
                    public void onAction(Field2 field2) {
                        SdkCore.sessionListener.trackEventSimple("Continue Button Pressed", "rooted_device_notification", "");
                        SdkCore.dispatchPending();
                        activity.rootCheckPending = false;
                        activity.continueFlow(true);
                    }
                };
            } else if (field.name.equals("exitButton")) {
                field.clickActionListener = new OnActionListener() {
                    @Override
                    public void onAction(Field2 field2) {
                        SdkCore.sessionListener.trackEventSimple("Exit Button Pressed", "rooted_device_notification", "");
                        SdkCore.dispatchPending();
                        activity.finish();
                    }
                };
            }
        }

        // start-up waits for the answer (continueFlow)
        activity.rootCheckPending = true;
        // The screen's own fields become the alert's buttons, so the listeners set above run from
        // this alert.
        activity.showAlert(dataAlertTitle, screen.title, dataAlertMessage, null, screen.fields, false, null);
    }

    private SafetyNetPayload parseJwsPayload(String jwsResult) {

        if (jwsResult == null) {
            return null;
        }
        // A compact JWS has three dot-separated parts: header, payload, signature. Any other shape
        // yields null, which validatePayload rejects.
        String[] parts = jwsResult.split("\\.");
        if (parts.length == 3) {
            // The payload part uses the URL-safe Base64 alphabet.
            byte[] data = Base64.decode(parts[1], Base64.URL_SAFE);
            String json = new String(data);
            return SafetyNetPayload.parse(json);
        }
        return null;
    }

    private void sendAttestationRequest() {
        TdLog.logInfo(this, "sending SafetyNet attestation request...");
        String toHash = System.currentTimeMillis() + UUID.randomUUID().toString();
        // Nonce and digests are taken before attest, so validatePayload has them when the answer
        // arrives.
        nonce = buildNonce(toHash);
        apkCertDigests = getApkSigningDigests(activity, activity.getPackageName());
        String apkDigest = getApkDigest(activity);
        SafetyNetRootCheck.this.apkDigest = apkDigest;

        SafetyNetClient client = SafetyNet.getClient(activity);

        // Recorded just before the call, so the age check measures from when the request was sent.
        requestTimeMillis = System.currentTimeMillis();

        Task<SafetyNetApi.AttestationResponse> task = client.attest(nonce, sessionId);

        // The success listener checks the answer; the failure listener only reports.
        task.addOnSuccessListener(attestationCallback);

        task.addOnFailureListener(errorCallback);

    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> attestationCallback = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse result) {
            TdLog.logInfo(this, "onSuccess");
            // Unregistering is harmless when no receiver was registered, because its exception is
            // caught.
            unregisterConnectivityReceiver();
            handleAttestationResponse(result);
        }
    };

    private OnFailureListener errorCallback = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            TdLog.logError(this, "onFailure");
            String report;
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                // An ApiException is reported as its status code name plus message; any other
                // exception by its message alone.
                report = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
                TdLog.logError(this, "Root check ApiException: " + report);

            } else {
                report = e.getMessage();
                TdLog.logError(this, "Root check Exception: " + report);
            }
            // An API failure is reported, but the device is not flagged and no warning is shown.
            SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/root_check_failure/" + getPlayServicesVersion() + "/" + SafetyNetRootCheck.getDeviceInfo() + "/" + report);
            SdkCore.dispatchPending();
            unregisterConnectivityReceiver();
        }
    };

    public void stop() {

        // Only a still-pending receiver is removed; a request already sent keeps running.
        if (receiver != null) {
            unregisterConnectivityReceiver();
        }
    }

    private void unregisterConnectivityReceiver() {

        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch makes
            // repeated calls harmless.
            activity.unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    private boolean verifyJwsSignature(String jwsResult) {
        JsonWebSignature jwsObject;
        X509Certificate cert;

        try {
            // This step checks only the format; on failure the raw JWS text goes into
            // failureReason.
            jwsObject = JsonWebSignature.parser(GsonFactory.getDefaultInstance()).parse(jwsResult);
        } catch (IOException e) {
            failureReason = "Failure: " + jwsResult + " is not valid JWS format.";
            return false;
        }

        // Verify the signature and certificate.
        try {
            // verifySignature checks the signature against the certificate chain carried in the
            // JWS header and returns the signing certificate, or null if verification fails.
            cert = jwsObject.verifySignature();
            if (cert == null) {
                failureReason = "Failure: Signature verification failed.";
                return false;
            }
        } catch (GeneralSecurityException e) {
            failureReason = "Failure: Error during cryptographic verification of the JWS signature.";
            return false;
        }

        // Check the certificate's validity period.
        try {
            // Validity is checked against the device's current time.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            failureReason = "CertificateExpiredException: " + e.getMessage();
            return false;
        } catch (CertificateNotYetValidException e) {
            failureReason = "CertificateNotYetValidException: " + e.getMessage();
            return false;
        }

        // The signing certificate must name attest.android.com, either as its common name or as a
        // DNS alternative name.
        if (!hostnameVerifier.verify("attest.android.com", cert)) {
            failureReason = "Hostname validation failed";
            return false;
        }

        return true;
    }

    private boolean validatePayload(SafetyNetPayload payload) {
        if (payload == null) {
            return false;
        }

        // The stored nonce bytes are encoded as one-line standard Base64 and compared exactly with
        // the payload's nonce string.
        String nonceStr = Base64.encodeToString(nonce, Base64.NO_WRAP).trim();
        if (!nonceStr.equals(payload.getNonce())) {
            failureReason = "nonce did not match";
            return false;
        }

        // The package name comparison ignores case.
        if (!activity.getPackageName().equalsIgnoreCase(payload.getApkPackageName())) {
            failureReason = "package name in response: " + payload.getApkPackageName() + " does not match application package name";
            return false;
        }

        // Example: a request at 1000 and a payload timestamp of 121500 give 120500, which is over
        // the 120000 limit and fails.
        long duration = payload.getTimestampMs() - requestTimeMillis;
        if (duration > maxResponseAgeMs) {
            failureReason = "duration response " + duration + " exceeds permitted duration of " + maxResponseAgeMs;
            return false;
        }

        Object[] digests = apkCertDigests.toArray();
        // Arrays.equals compares element by element in order, so the same digests in another
        // order, or a different count, fail.
        if (!Arrays.equals(digests, payload.getApkCertificateDigests())) {
            failureReason = "invalid apkCertificateDigest";
            return false;
        }

        // Compares the Base64 SHA-256 of the installed APK file computed before the request.
        if (!apkDigest.equals(payload.getApkDigest())) {
            failureReason = "invalid ApkDigest";
            return false;
        }

        return true;
    }

    private void handleAttestationResponse(SafetyNetApi.AttestationResponse response) {

        // A null response or a null JWS is reported as an event but does not flag the device.
        if (response == null) {

            TdLog.logError(this, "Error: SafetyNet response null");
            SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/root_check_response_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkCore.dispatchPending();
            return;
        }

        String jwsResult = response.getJwsResult();

        if (jwsResult == null) {
            TdLog.logError(this, "Error: SafetyNet getJwsResult() null");

            SdkCore.sessionListener.onEvent(EventCategory.ACTIVITY, "notifications/root_check_jws_result_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkCore.dispatchPending();
            return;
        }

        // The signature check runs first; only a response that passes it is parsed and compared
        // with the stored request data.
        boolean responseIsValid = verifyJwsSignature(jwsResult);
        if (!responseIsValid) {
            TdLog.logError(this, "Error: response validation failed");
            showRootedDeviceWarning();
            return;
        }

        SafetyNetPayload payload = parseJwsPayload(jwsResult);
        boolean payloadIsValid = validatePayload(payload);
        if (!payloadIsValid) {
            TdLog.logError(this, "Error: payload validation failed");
            showRootedDeviceWarning();
            return;
        }

        // Reached only after both checks pass. The payload's integrity verdict decides, and an ok
        // verdict leaves start-up untouched.
        boolean isDeviceConsideredOk = payload.isIntegrityOk();
        if (!isDeviceConsideredOk) {
            showRootedDeviceWarning();
        }
    }

    public void start(String sessionId) {
        // The field must be set before startRootCheck, which does nothing while it is null.
        this.sessionId = sessionId;
        startRootCheck();
    }

}
