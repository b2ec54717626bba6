/*
 * Constructs a ProgressServiceImpl, typed as the implementation rather than an interface. Its one
 * dependency, the ProviderRepository, is resolved from the calling scope, and parameters are
 * ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProgressServiceDefinition : Function2<Scope, ParametersHolder, ProgressServiceImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProgressServiceImpl {
        return ProgressServiceImpl(providerRepository = scope.get<ProviderRepository>())
    }
}
