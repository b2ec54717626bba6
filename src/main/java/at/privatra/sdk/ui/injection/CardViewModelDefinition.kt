/*
 * Supplies Koin with a card view model whose only dependency, the CardRepository, is resolved from
 * the requesting scope. Parameters passed at injection are ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CardViewModelDefinition : Function2<Scope, ParametersHolder, BCUiCardViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiCardViewModel {
        return BCUiCardViewModel(cardRepository = scope.get<CardRepository>())
    }
}
