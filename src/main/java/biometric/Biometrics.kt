package biometric

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import com.gardafen.members.sdk.SdkCore

/**
 * What the device offers for biometric sign-in, read through androidx.biometric and the package
 * manager's features with the app context (SdkCore.context). Before that context is set, the
 * device counts as having no biometrics.
 */
object Biometrics {

    /**
     * Read on every use, so a context set after this object is first touched is still seen.
     */
    private val context: Context?
        get() = SdkCore.context

    /**
     * The modalities the device has hardware for, whether or not one is enrolled. Face and iris
     * are only checked from API 29 (Q) on.
     */
    private fun detectTypes(): List<BiometricType> {
        val pm = context?.packageManager ?: return emptyList()
        val types = mutableListOf<BiometricType>()
        // FEATURE_FACE and FEATURE_IRIS only exist from API 29, so older devices report
        // fingerprint at most.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                types += BiometricType.FACE
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types += BiometricType.IRIS
            }
        }
        // Fingerprint is checked on every API level.
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            types += BiometricType.FINGERPRINT
        }
        // The order is face, iris, fingerprint; only the count matters to currentType.
        return types
    }

    /**
     * The device's modality by name; MULTIPLE when it has several, NONE when it has none.
     */
    @JvmStatic
    fun currentType(): BiometricType {
        val types = detectTypes()
        // For example, face and fingerprint hardware give MULTIPLE.
        return when (types.size) {
            0 -> BiometricType.NONE
            1 -> types.single()
            else -> BiometricType.MULTIPLE
        }
    }

    /**
     * True when a biometric can be used to authenticate now: the hardware works and one is
     * enrolled.
     */
    @JvmStatic
    fun isAvailable(): Boolean {
        val ctx = context ?: return false
        // Any other status is false, for example no hardware, nothing enrolled or a security
        // update required.
        return BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The names of the modalities the device has hardware for (e.g. ["FINGERPRINT"]), as sent to
     * the server under "supported_biometrics".
     */
    @JvmStatic
    fun supported(): List<String> = detectTypes().map { it.name }
}
