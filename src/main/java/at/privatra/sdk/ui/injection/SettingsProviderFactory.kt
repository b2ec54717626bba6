/*
 * Builds the settings provider from the Android context and six repositories and services taken
 * from the container. `androidContext()` requires that `InjectionModules.init` has already run,
 * and resolution parameters are unused.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsProviderFactory : (Scope, ParametersHolder) -> BCUiSettingsProviderImpl {
    override fun invoke(factory: Scope, parameters: ParametersHolder): BCUiSettingsProviderImpl {
        // Order matches the constructor, and a type missing from the modules makes this call fail.
        return BCUiSettingsProviderImpl(
            factory.androidContext(),
            factory.get<NotificationRepository>(),
            factory.get<UserRepository>(),
            factory.get<PinRepository>(),
            factory.get<LifecycleObserver>(),
            factory.get<CardRepository>(),
            factory.get<SettingsRepository>()
        )
    }
}
