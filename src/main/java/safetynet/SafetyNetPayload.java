package safetynet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation JWS: the nonce, the time, the app it was made for and the
 * device's integrity verdicts.
 */
public final class SafetyNetPayload {

    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    private String apkDigest;
    private Object[] apkCertificateDigests = new Object[0];
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;

    private SafetyNetPayload() {
    }

    /** The payload of the JSON text, or null when it is not a JSON object. */
    public static SafetyNetPayload parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            SafetyNetPayload payload = new SafetyNetPayload();
            payload.nonce = object.optString("nonce", null);
            payload.timestampMs = object.optLong("timestampMs");
            payload.apkPackageName = object.optString("apkPackageName", null);
            payload.apkDigest = object.optString("apkDigestSha256", null);
            JSONArray digests = object.optJSONArray("apkCertificateDigestSha256");
            if (digests != null) {
                payload.apkCertificateDigests = new Object[digests.length()];
                for (int i = 0; i < digests.length(); i++) {
                    payload.apkCertificateDigests[i] = digests.getString(i);
                }
            }
            payload.ctsProfileMatch = object.optBoolean("ctsProfileMatch");
            payload.basicIntegrity = object.optBoolean("basicIntegrity");
            return payload;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkDigest() {
        return apkDigest;
    }

    public Object[] getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    /** The device passed both the basic integrity and the compatibility profile checks. */
    public boolean isIntegrityOk() {
        return ctsProfileMatch && basicIntegrity;
    }
}
