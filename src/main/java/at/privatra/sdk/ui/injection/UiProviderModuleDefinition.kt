/*
 * Registers the settings, loading-view and card providers in a Koin module as singles bound to
 * their interfaces, each built on first request and then reused.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import org.koin.core.module.Module

internal val UiProviderModuleDefinition: Module.() -> Unit = {

    single<BCUiSettingsProvider>(definition = SettingsProviderFactory)

    single<BCUiLoadingViewProvider>(definition = LoadingViewProviderFactory)

    single<BCUiCardProvider>(definition = CardProviderDefinition)
}
