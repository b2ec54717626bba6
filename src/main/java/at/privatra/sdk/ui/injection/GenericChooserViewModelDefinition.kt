/*
 * Koin definition that builds GenericChooserViewModel, whose only dependency, the notification
 * repository, is resolved from the scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val GenericChooserViewModelDefinition: Scope.(ParametersHolder) -> GenericChooserViewModel =
    {
        GenericChooserViewModel(
            notificationRepository = get(),
        )
    }
