/*
 * Contract for biometric authentication; results reach the listener as a success flag plus an
 * error code.
 */
package biometric

interface BiometricAuthenticator {
    fun isBiometricReady(): Boolean
    fun getTypeName(): String
    fun isHardwareAvailable(): Boolean
    fun authenticate(listener: AuthResultListener)
    val type: BiometricType
    fun cancel()

    fun interface AuthResultListener {
        fun onResult(success: Boolean, errorCode: Int)
    }
}
