/*
 * Builds a MessageService tied to the fragment passed as the first injection parameter.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MessageServiceFactory : Function2<Scope, ParametersHolder, MessageService> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MessageService {
        // The parameter is read as Any so that any other type, such as an Activity, reaches the
        // else branch and fails with an IllegalArgumentException naming its class.
        val topFragment: Any = parameters.elementAt<Any>(0, Any::class)
        return when (topFragment) {
            is Fragment -> MessageServiceImpl(topFragment)
            else -> throw IllegalArgumentException("MessageService not providable for class ${topFragment::class.java}")
        }
    }
}
