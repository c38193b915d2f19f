/*
 * Runs biometric authentication for an activity through androidx BiometricPrompt, using the
 * weak-biometric authenticator class. Availability comes from BiometricManager.canAuthenticate,
 * and the modality is detected lazily from package-manager features. authenticate stores the
 * caller's listener and shows the prompt, or shows a localized "unavailable" dialog instead.
 * Prompt callbacks run on the main executor and report to the most recently stored listener.
 * Readiness also requires the current session to have biometrics enabled.
 */
package biometric

import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.format2.localize
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2

class BiometricAuthManager(private val mainActivity: MainActivity) : BiometricAuthenticator {

    private val executor = ContextCompat.getMainExecutor(mainActivity)
    /**
     * Feature detection runs once, on the first read of type.
     */
    private val manager: BiometricType by lazy { detectBiometricType() }
    private var listener: BiometricAuthenticator.AuthResultListener? = null

    /**
     * For example, a device on Q or later with face and fingerprint features gives MULTIPLE. Below
     * Q, face and iris are not checked, so only fingerprint can count.
     */
    private fun detectBiometricType(): BiometricType {
        val types = mutableListOf<BiometricType>()
        val pm = mainActivity.packageManager ?: return BiometricType.NONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                types += BiometricType.FACE
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types += BiometricType.IRIS
            }
        }

        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            types += BiometricType.FINGERPRINT
        }

        return when (types.size) {
            0 -> BiometricType.NONE
            1 -> types.single()
            else -> BiometricType.MULTIPLE // Device supports multiple modalities
        }
    }

    private val prompt: BiometricPrompt =
        BiometricPrompt(mainActivity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // Errors pass their code and success passes 0. Tapping Cancel also arrives here as
                // an error. Single unrecognized attempts in onAuthenticationFailed do not notify
                // the listener, and the prompt stays open.
                listener?.onResult(false, errorCode)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                listener?.onResult(true, 0)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        })

    /**
     * A new PromptInfo is built on each read. If localization returns null, the English text is
     * used.
     */
    private val promptInfo: BiometricPrompt.PromptInfo
        get() = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Verify It's You".localize() ?: "Verify It's You")
            .setNegativeButtonText("Cancel".localize() ?: "Cancel")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()

    /**
     * The message names the detected modality. Its Ok button clears the activity's loading state.
     */
    private fun showUnavailableDialog() {
        val typeString = type.displayName

        mainActivity.showAlertDialog(
            "Uh oh!".localize(),
            null,
            "%s is currently unavailable on this device. Please try again another time.".localize(typeString),
            null,
            listOf(
                Field2().apply {
                    title = "Ok".localize()

                    clickActionListener = com.gardafen.members.sdk.views.ClickActionListener {
                        mainActivity.setLoading(false)
                    }
                }
            ),
            false,
            null
        )
    }

    /**
     * Returns the enum name, such as "FINGERPRINT", but reports NONE when no modality was detected
     * or authentication is currently unavailable.
     */
    override fun getTypeName() =
        type.let { if (it == BiometricType.NONE || !isHardwareAvailable()) BiometricType.NONE.toString() else it.toString() }

    /**
     * True only for BIOMETRIC_SUCCESS, so no enrolled biometric or missing hardware both give
     * false.
     */
    override fun isHardwareAvailable(): Boolean {
        val biometricManager = androidx.biometric.BiometricManager.from(mainActivity)
        val result = biometricManager.canAuthenticate(
            androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        return result == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * When authentication is unavailable, the listener is neither stored nor called; only the
     * dialog appears.
     */
    override fun authenticate(listener: BiometricAuthenticator.AuthResultListener) {
        if (isHardwareAvailable()) {
            this.listener = listener
            prompt.authenticate(promptInfo)
        }
        else {
            showUnavailableDialog()
        }
    }

    override val type
        get() = manager

    /**
     * False when there is no session.
     */
    private val isBiometricsEnabled: Boolean
        get() = SdkCore.session?.hasBiometricsEnabled() ?: false

    override fun isBiometricReady(): Boolean {
        return isHardwareAvailable() && isBiometricsEnabled
    }

    override fun cancel() {
        prompt.cancelAuthentication()
    }
}
