/*
 * Koin definition for TutorialPageViewModel; its constructor takes no arguments, so nothing is
 * resolved from the scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val TutorialPageViewModelDefinition: Scope.(ParametersHolder) -> TutorialPageViewModel =
    {
        TutorialPageViewModel()
    }
