/*
 * Builds the card repository inside the SDK's Koin container. Because the object is a function of
 * scope and parameters, it can be passed directly as a Koin definition. Each call resolves the
 * Android context and six collaborators from the scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CardRepositoryFactory : (Scope, ParametersHolder) -> CardRepositoryImpl {
    override fun invoke(factory: Scope, parameters: ParametersHolder): CardRepositoryImpl {
        // Arguments follow the constructor's parameter order, and each `get` fails if its type is
        // not registered. `androidContext()` throws unless `InjectionModules.init` has already
        // run.
        return CardRepositoryImpl(
            factory.androidContext(),
            factory.get<BCTokenManager>(),
            factory.get<NotificationRepository>(),
            factory.get<SettingsRepository>(),
            factory.get<NotificationService>(),
            factory.get<ProviderRepository>(),
            factory.get<DeviceService>()
        )
    }
}
