/*
 * Stand-in for Play services' com.google.android.gms.safetynet.SafetyNet
 * (play-services-safetynet is not served): gives the attestation client.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
