/*
 * Builds the payment view model for Koin from the Application, five repositories and the
 * onboarding service, all resolved from the calling scope. Injection parameters go unused.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PaymentViewModelDefinition : Function2<Scope, ParametersHolder, BCUiPaymentViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiPaymentViewModel {
        // Arguments are passed by name, so their order here need not match the constructor. Every
        // type listed must already be registered, or Koin throws when this view model is first
        // requested.
        return BCUiPaymentViewModel(
            context = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinRepository = scope.get<PinRepository>(),
            onboardingService = scope.get<OnboardingService>(),
        )
    }
}
