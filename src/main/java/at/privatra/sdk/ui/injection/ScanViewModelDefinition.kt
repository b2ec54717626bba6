/*
 * Koin definition that builds BCUiScanViewModel from the notification and provider repositories,
 * both resolved from the scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val ScanViewModelDefinition: Scope.(ParametersHolder) -> BCUiScanViewModel =
    {
        BCUiScanViewModel(
            notificationRepository = get(),
            providerRepository = get(),
        )
    }
