/*
 * Builds a NavigationService bound to the fragment passed as the first Koin parameter, plus one
 * further dependency resolved from the scope.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Any first parameter that is not a Fragment throws IllegalArgumentException naming its class.
 */
internal val NavigationServiceDefinition: Scope.(ParametersHolder) -> NavigationService = { (fragment: Any) ->
    when (fragment) {
        is Fragment -> NavigationServiceImpl(fragment, get())
        else -> throw IllegalArgumentException("NavigationService not providable for class ${fragment.javaClass}")
    }
}
