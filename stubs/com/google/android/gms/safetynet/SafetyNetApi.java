/*
 * Stand-in for Play services' com.google.android.gms.safetynet.SafetyNetApi
 * (play-services-safetynet is not served): the attestation response type. The stand-in client
 * never produces one.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    class AttestationResponse {
        private final String mJwsResult;

        AttestationResponse(String jwsResult) {
            mJwsResult = jwsResult;
        }

        /** The signed attestation (JWS) as the service returned it. */
        public String getJwsResult() {
            return mJwsResult;
        }
    }
}
