/*
 * Returns a new, dependency-free ProviderRepositoryImpl on each invocation. Whether Koin reuses
 * one instance depends on how this definition is registered.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.provider.ProviderRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProviderRepositoryDefinition : Function2<Scope, ParametersHolder, ProviderRepositoryImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProviderRepositoryImpl {
        return ProviderRepositoryImpl()
    }
}
