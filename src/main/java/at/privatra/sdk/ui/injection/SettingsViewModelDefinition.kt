/*
 * Builds BCUiSettingsViewModel from a context and the notification, provider and settings
 * repositories. The context comes from get(), not androidContext().
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val SettingsViewModelDefinition: Scope.(ParametersHolder) -> BCUiSettingsViewModel =
    {
        BCUiSettingsViewModel(
            context = get(),
            notificationRepository = get(),
            providerRepository = get(),
            settingsRepository = get(),
        )
    }
