/*
 * Builds a LocationServiceImpl for Koin whose only dependency is the Android context.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * LocationService singleton definition
 */
internal object LocationServiceDefinition : (Scope, ParametersHolder) -> LocationServiceImpl {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): LocationServiceImpl {
        // androidContext throws if Koin was started without an Android context, so this must
        // resolve after that setup.
        return LocationServiceImpl(
            context = scope.androidContext(),
        )
    }
}
