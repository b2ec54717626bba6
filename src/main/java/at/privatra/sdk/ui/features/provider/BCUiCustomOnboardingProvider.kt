package at.privatra.sdk.ui.features.provider

import java.io.Serializable

/**
 * Implement this interface to provide your own customer onboarding and control its behaviour.
 */
public interface BCUiCustomOnboardingProvider : Serializable {
    /**
     * The URL parameter, which is needed to connect the payment app into the partner app.
     */
    public val customOnboardingUrlParam: String

    /**
     * This function is called to inform the partner app that the user intends to opt-in to the
     * payment service.
     *
     * @param wasOnboardingCompleted
     * Whether the onboarding in the partner app was completed.
     * @param completed
     * Call this when onboarding should continue. If onboarding is accepted call completed(true).
     * Otherwise, completed(false) will stop onboarding.
     */
    public fun getCustomOnboardingInterceptor(
        wasOnboardingCompleted: Boolean,
        completed: (Boolean) -> Unit,
    ) {
        // By default onboarding continues
        completed(true)
    }
}
