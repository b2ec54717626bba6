/*
 * Builds the card provider implementation from the card repository; UiProviderModuleDefinition
 * registers it as a single BCUiCardProvider.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val CardProviderDefinition: Scope.(ParametersHolder) -> BCUiCardProviderImpl =
    {
        BCUiCardProviderImpl(
            cardRepository = get(),
        )
    }
