/*
 * Hands Koin a new loading-view provider with no dependencies, ignoring parameters, each time it
 * is invoked.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LoadingViewProviderFactory : (Scope, ParametersHolder) -> BCUiLoadingViewProviderImpl {
    override fun invoke(factory: Scope, parameters: ParametersHolder): BCUiLoadingViewProviderImpl {
        return BCUiLoadingViewProviderImpl()
    }
}
