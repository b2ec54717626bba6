/*
 * Builds the BCUiLegalViewModel for Koin from four dependencies resolved by type in the calling
 * scope.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * LegalViewModel viewModel definition
 */
internal object LegalViewModelDefinition : (Scope, ParametersHolder) -> BCUiLegalViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiLegalViewModel {
        // The Application is fetched with get rather than androidContext, so an Application
        // binding must be in the graph. Each invoke builds a new view model, but its dependencies
        // come back from whatever scopes they are registered in.
        return BCUiLegalViewModel(
            context = scope.get<Application>(),
            settingsRepository = scope.get<SettingsRepository>(),
            pinService = scope.get<PinService>(),
            progressService = scope.get<ProgressService>()
        )
    }
}
