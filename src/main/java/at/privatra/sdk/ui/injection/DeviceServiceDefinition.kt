/*
 * Builds a DeviceServiceImpl for Koin from the Android context and the UserRepository found in the
 * calling scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * DeviceService singleton definition
 */
internal object DeviceServiceDefinition : (Scope, ParametersHolder) -> DeviceServiceImpl {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): DeviceServiceImpl {
        // If no UserRepository definition is reachable from this scope, scope.get throws and no
        // service is built.
        return DeviceServiceImpl(
            scope.androidContext(),
            scope.get<UserRepository>()
        )
    }
}
