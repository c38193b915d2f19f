package app.security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The claims of a SafetyNet attestation result: the middle, payload part of the JWS, once
 * Base64-decoded, is a JSON object with these keys. RootCheck compares them with its request and
 * the installed APK before trusting the integrity verdict.
 */
final class AttestationPayload {

    private final String nonce;
    private final long timestampMs;
    private final String apkPackageName;
    private final String apkDigestSha256;
    private final String[] apkCertificateDigestSha256;
    private final boolean basicIntegrity;

    private AttestationPayload(JSONObject claims) throws JSONException {
        // With a null fallback a missing claim reads as null, never as an empty string.
        nonce = claims.optString("nonce", null);
        // A missing or non-numeric timestamp reads as 0.
        timestampMs = claims.optLong("timestampMs");
        apkPackageName = claims.optString("apkPackageName", null);
        apkDigestSha256 = claims.optString("apkDigestSha256", null);
        JSONArray certs = claims.optJSONArray("apkCertificateDigestSha256");
        // A missing certificate list gives an empty array, never null.
        if (certs == null) {
            apkCertificateDigestSha256 = new String[0];
        } else {
            apkCertificateDigestSha256 = new String[certs.length()];
            for (int i = 0; i < certs.length(); i++) {
                // getString throws for an entry it cannot read as text, so parse rejects the whole
                // payload rather than keeping a gap.
                apkCertificateDigestSha256[i] = certs.getString(i);
            }
        }
        // A missing verdict counts as failed.
        basicIntegrity = claims.optBoolean("basicIntegrity", false);
    }

    /**
     * Returns null when the text is not a JSON object of claims.
     */
    static AttestationPayload parse(String json) {
        try {
            // Any JSON error, here or in the claims, gives null rather than a partly filled
            // payload.
            return new AttestationPayload(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The request's nonce, Base64-encoded. */
    String getNonce() {
        return nonce;
    }

    /** When the attestation was made, in milliseconds since the epoch; 0 when not given. */
    long getTimestampMs() {
        return timestampMs;
    }

    String getApkPackageName() {
        return apkPackageName;
    }

    /** The Base64 SHA-256 digest of the APK. */
    String getApkDigestSha256() {
        return apkDigestSha256;
    }

    /** The Base64 SHA-256 digests of the APK's signing certificates, in the order given. */
    String[] getApkCertificateDigestSha256() {
        // The array itself is returned, so callers must not change it.
        return apkCertificateDigestSha256;
    }

    boolean hasBasicIntegrity() {
        return basicIntegrity;
    }
}
