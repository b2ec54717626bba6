/*
 * Builds the value-added-services web view model from four container-resolved collaborators;
 * resolution parameters are not used.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VasWebViewViewModelFactory : (Scope, ParametersHolder) -> BCUiVasWebViewViewModel {
    override fun invoke(factory: Scope, parameters: ParametersHolder): BCUiVasWebViewViewModel {
        // Each `get` returns whatever the matching binding gives: a shared instance for single
        // bindings such as `DeviceService`, or a new one for factory bindings.
        return BCUiVasWebViewViewModel(
            factory.get<SettingsRepository>(),
            factory.get<NotificationRepository>(),
            factory.get<DeviceService>(),
            factory.get<ProviderRepository>()
        )
    }
}
