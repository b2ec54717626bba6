/*
 * Builds the BCUiWebViewViewModel for Koin from the settings, notification and provider
 * repositories.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * BCUiWebViewViewModel viewModel definition
 */
internal object WebViewViewModelDefinition : (Scope, ParametersHolder) -> BCUiWebViewViewModel {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BCUiWebViewViewModel {
        // ProviderRepository is resolved by type, so it needs its own binding in the graph. Each
        // invoke builds a new view model around the resolved repositories.
        return BCUiWebViewViewModel(
            settingsRepository = scope.get<SettingsRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
        )
    }
}
