/*
 * Koin definition that builds CardCellViewModel, resolving its context, card repository and
 * notification repository from the scope by their parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val CardCellViewModelDefinition: Scope.(ParametersHolder) -> CardCellViewModel =
    {
        CardCellViewModel(
            context = get(),
            cardRepository = get(),
            notificationRepository = get(),
        )
    }
