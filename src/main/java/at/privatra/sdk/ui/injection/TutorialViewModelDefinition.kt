/*
 * Builds BCUiTutorialViewModel for Koin from the notification and card repositories, both resolved
 * from the scope by their parameter types.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val TutorialViewModelDefinition: Scope.(ParametersHolder) -> BCUiTutorialViewModel =
    {
        BCUiTutorialViewModel(
            notificationRepository = get(),
            cardRepository = get(),
        )
    }
