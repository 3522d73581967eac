package app.api;

import android.util.Base64;

import org.json.JSONObject;

/**
 * A JWT from the server's authentication answer. The member id and token type come from the answer
 * itself, or else from the claims in the token's payload.
 */
public class AuthToken {
    public final String token;
    public final String type;
    public final String memberId;

    public AuthToken(JSONObject json) {
        token = json.has("jwt_token") ? json.optString("jwt_token") : json.optString("token", null);
        JSONObject claims = readClaims(token);
        type = pick(json, claims, "type");
        memberId = pick(json, claims, "member_id");
    }

    private static String pick(JSONObject json, JSONObject claims, String key) {
        if (json.has(key) && !json.isNull(key)) {
            return json.optString(key);
        }
        if (claims != null && claims.has(key) && !claims.isNull(key)) {
            return claims.optString(key);
        }
        return null;
    }

    private static JSONObject readClaims(String jwt) {
        if (jwt == null) {
            return null;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
