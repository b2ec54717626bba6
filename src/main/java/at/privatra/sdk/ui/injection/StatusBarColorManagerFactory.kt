/*
 * Builds a StatusBarColorManager for the activity behind the first injection parameter, which may
 * be either the activity itself or a fragment inside it.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StatusBarColorManagerFactory : Function2<Scope, ParametersHolder, StatusBarColorManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StatusBarColorManager {
        val topFragment: Any = parameters.elementAt<Any>(0, Any::class)

        // FragmentActivity is checked first. A Fragment is resolved through requireActivity, which
        // throws if the fragment is not yet attached.
        return when (topFragment) {
            is FragmentActivity -> StatusBarColorManager(topFragment)
            is Fragment -> StatusBarColorManager(topFragment.requireActivity())
            else -> throw IllegalArgumentException("StatusBarManager not providable for class ${topFragment::class.java}")
        }
    }
}
