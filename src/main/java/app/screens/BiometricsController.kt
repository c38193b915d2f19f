/*
 * Turns a biometric result into a setting for this screen. On success it sets biometrics enabled
 * on SdkCore.eventSink.settings and completes the screen. On failure it passes the result to
 * BaseScreen's onBiometricResult.
 */
package app.screens

import app.chat.BaseScreen
import com.gardafen.members.sdk.SdkCore

class BiometricsController : BaseScreen() {

    private fun enableBiometrics() {
        // Enable our preference
        val user = SdkCore.eventSink.settings
        // When settings is null the preference is skipped, but the screen still completes.
        if (user != null) {
            user.setBiometricsEnabled(true)
        }

        completeScreen()
    }

    open fun handleBiometricResult(success: Boolean, return_code: Int) {
        if (success) {
            enableBiometrics()
        } else {
            super.onBiometricResult(success, return_code)
        }
    }

    override fun onBiometricResult(success: Boolean, return_code: Int) {
        handleBiometricResult(success, return_code)
    }

    companion object {
        @JvmField
        var TAG = "BiometricsViewController"
    }

}
