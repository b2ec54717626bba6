/*
 * Builds CardContainerViewModel for Koin from the card and notification repositories; if either
 * binding is missing, Koin fails when the view model is requested.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val CardContainerViewModelDefinition: Scope.(ParametersHolder) -> CardContainerViewModel =
    {
        CardContainerViewModel(
            cardRepository = get(),
            notificationRepository = get(),
        )
    }
