/*
 * Builds the BCUiWelcomeViewModel for Koin from the SettingsRepository and PinService in the
 * calling scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * WelcomeViewModel viewModel definition
 */
internal object WelcomeViewModelDefinition : (Scope, ParametersHolder) -> BCUiWelcomeViewModel {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BCUiWelcomeViewModel {
        // If either binding is missing, scope.get throws and no view model is built.
        return BCUiWelcomeViewModel(
            settingsRepository = scope.get<SettingsRepository>(),
            pinService = scope.get<PinService>()
        )
    }
}
