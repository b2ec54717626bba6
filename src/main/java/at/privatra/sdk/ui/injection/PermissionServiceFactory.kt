/*
 * Builds a PermissionService bound to the fragment passed as the first injection parameter, in the
 * same way as the message service factory.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PermissionServiceFactory : Function2<Scope, ParametersHolder, PermissionService> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PermissionService {
        val topFragment: Any = parameters.elementAt<Any>(0, Any::class)

        // Only a Fragment is accepted. Anything else, including a FragmentActivity, throws an
        // IllegalArgumentException that names the class received.
        return when (topFragment) {
            is Fragment -> PermissionServiceImpl(topFragment)
            else -> throw IllegalArgumentException("PermissionService not providable for class ${topFragment::class.java}")
        }
    }
}
