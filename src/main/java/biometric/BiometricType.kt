/*
 * Biometric modalities, each with a localized display label; face and iris share one label.
 */
package biometric

import app.format2.localizeOrEmpty

enum class BiometricType {
    FINGERPRINT,
    FACE,
    IRIS,
    NONE,
    MULTIPLE;

    val displayName: String
        get() = (
            when (this) {
                FACE, IRIS    -> "Face"
                FINGERPRINT   -> "Fingerprint"
                NONE,
                MULTIPLE      -> "Biometric Auth"
            }
        ).localizeOrEmpty()
}
