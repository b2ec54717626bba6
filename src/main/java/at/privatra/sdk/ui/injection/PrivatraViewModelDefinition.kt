/*
 * Builds the main BCUiPrivatraViewModel for Koin by resolving ten dependencies from the calling
 * scope. These are repositories, providers, view services and the lifecycle observer. It pulls
 * together most of the other definitions in this package, so it can only resolve after all of them
 * are registered.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * PrivatraViewModel viewModel definition
 */
internal object PrivatraViewModelDefinition : (Scope, ParametersHolder) -> BCUiPrivatraViewModel {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BCUiPrivatraViewModel {
        // The gets run in argument order, and the first missing binding stops construction with an
        // exception. PinRepository is resolved again here, and so is LifecycleObserver, which
        // PinRepository also needs. Whether both receive the same instances depends on how those
        // definitions are scoped. BCUiSettingsProvider and BCUiCardProvider also have to be bound
        // by the host setup for this to resolve.
        return BCUiPrivatraViewModel(
            application = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinRepository = scope.get<PinRepository>(),
            settingsProvider = scope.get<BCUiSettingsProvider>(),
            cardProvider = scope.get<BCUiCardProvider>(),
            onboardingService = scope.get<OnboardingService>(),
            pinService = scope.get<PinService>(),
            lifecycleObserver = scope.get<LifecycleObserver>(),
        )
    }
}
