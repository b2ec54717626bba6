/*
 * Builds PinServiceImpl from the Koin Android context and the notification, user, settings and PIN
 * repositories, each resolved from the scope by type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.pin.PinServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val PinServiceDefinition: Scope.(ParametersHolder) -> PinServiceImpl =
    {
        PinServiceImpl(
            context = androidContext(),
            notificationRepository = get(),
            userRepository = get(),
            settingsRepository = get(),
            pinRepository = get(),
        )
    }
