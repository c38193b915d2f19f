/*
 * Forwards a biometric authentication result, both the success flag and the result code, unchanged
 * to the screen's onBiometricResult.
 */
package app.chat;

import biometric.BiometricAuthenticator;

public final class ConnectionStateListener implements BiometricAuthenticator.AuthResultListener {
    public final BaseScreen screen;

    @Override
    public final void onResult(boolean success, int biometricResult) {
        screen.onBiometricResult(success, biometricResult);
    }

    public ConnectionStateListener(BaseScreen screen) {
        this.screen = screen;
    }
}
