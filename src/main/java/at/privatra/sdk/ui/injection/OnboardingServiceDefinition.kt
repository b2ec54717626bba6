/*
 * Builds OnboardingServiceImpl from the Koin Android context plus the notification, provider and
 * card repositories and the progress service, each resolved by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * androidContext() fails unless Koin was started with an Android context.
 */
internal val OnboardingServiceDefinition: Scope.(ParametersHolder) -> OnboardingServiceImpl =
    {
        OnboardingServiceImpl(
            context = androidContext(),
            notificationRepository = get(),
            providerRepository = get(),
            cardRepository = get(),
            progressService = get(),
        )
    }
