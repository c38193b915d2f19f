package biometric

open class NoOpBiometricAuthenticator : BiometricAuthenticator {
    override fun isBiometricReady() = false
    override fun getTypeName() = BiometricType.NONE.toString()
    override fun isHardwareAvailable() = false

    override fun authenticate(listener: BiometricAuthenticator.AuthResultListener) {
        // Reports failure synchronously with code 0 and shows no prompt.
        listener.onResult(false, 0)
    }

    override val type
        get() = BiometricType.NONE

    override fun cancel() {
    }
}
