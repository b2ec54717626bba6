/*
 * Hands Koin the object returned by BCTokenManager.Instance.get() rather than building one, and
 * ignores the scope and any injection parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TokenManagerDefinition : Function2<Scope, ParametersHolder, BCTokenManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCTokenManager {
        return BCTokenManager.Instance.get()
    }
}
