package app.network;

import org.json.JSONObject;

/**
 * The JWT session the server hands out: at sign-in (ApiClient.saveSession, a body holding
 * "jwt_token" without a refresh token) and on every refresh (JWTRefreshService, the body's
 * "authentication" object). ApiClient sends the token as a bearer Authorization header while this
 * object is set; a failed refresh drops it.
 */
public final class JwtAuth {

    /** The bearer token; null when the body carried none, and then no header is sent. */
    public final String token;
    /** The kind of account the token is for, e.g. "Member"; "" when not given. */
    public final String type;
    /** The member the token belongs to; "" when not given. */
    public final String memberId;

    public JwtAuth(JSONObject values) {
        // A missing key or a JSON null both leave the token null, so no bearer header is sent;
        // only a real value becomes the token.
        token = values.has("jwt_token") && !values.isNull("jwt_token") ? values.optString("jwt_token") : null;
        // optString gives "" for a missing key, so type and memberId are never null.
        type = values.optString("type");
        memberId = values.optString("member_id");
    }
}
