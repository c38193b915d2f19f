/*
 * Stand-in for Play services' com.google.android.gms.safetynet.SafetyNetClient
 * (play-services-safetynet is not served). No attestation service is reachable, so every
 * attestation fails with an ApiException (API_NOT_CONNECTED); it never gives a response.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SafetyNetClient {
    SafetyNetClient(Context context) {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        // Nonce and key are ignored, unlike the real client.
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.API_NOT_CONNECTED, "SafetyNet attestation service not available")));
    }
}
