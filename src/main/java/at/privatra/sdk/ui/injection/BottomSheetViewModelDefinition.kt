/*
 * Koin definition that builds BottomSheetViewModel from a context and the notification repository,
 * both resolved from the scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val BottomSheetViewModelDefinition: Scope.(ParametersHolder) -> BottomSheetViewModel =
    {
        BottomSheetViewModel(
            context = get(),
            notificationRepository = get(),
        )
    }
