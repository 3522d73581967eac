/*
 * Holds the values needed to join a session, built either directly or from JSON, and exposes each
 * of them through a getter.
 */
package usage;

import org.json.JSONObject;

public class SessionInfo {
    private String apiKey;
    private String sessionId;
    private String token;
    private String jwt;

    public SessionInfo(String apiKey, String sessionId, String token) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
    }

    public static SessionInfo parse(JSONObject json) {
        String apiKey = json.optString("apiKey");
        String sessionId = json.optString("sessionId");
        String token = json.optString("token");

        // optString yields an empty string for a missing key, so any absent required field makes
        // parse return null rather than a partial object.
        if (apiKey.isEmpty() || sessionId.isEmpty() || token.isEmpty()) {
            return null;
        } else {
            return new SessionInfo(apiKey,sessionId,token,json);
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getJwt() {
        return jwt;
    }

    private SessionInfo(String apiKey, String sessionId, String token, JSONObject json) {
        this(apiKey,sessionId,token);
        // Unlike the required fields, an absent jwt is stored as an empty string, while the public
        // constructor leaves jwt null.
        jwt = json.optString("jwt");
    }
}
