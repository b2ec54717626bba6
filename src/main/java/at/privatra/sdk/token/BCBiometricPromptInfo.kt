package at.privatra.sdk.token

/**
 * The texts of the biometric prompt.
 */
class BCBiometricPromptInfo(
    val title: String,
    val subTitle: String,
    val description: String,
    val negativeButtonText: String
)
