/*
 * Builds the PinRepository for Koin from five collaborators, each resolved by type in the calling
 * scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * PinRepository singleton definition
 */
internal object PinRepositoryDefinition : (Scope, ParametersHolder) -> PinRepository {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): PinRepository {
        // The gets run in argument order, so a missing binding fails at the first one that is
        // absent. If LifecycleObserver is bound to LifecycleObserverDefinition, resolving it here
        // may also register an observer with the process lifecycle, depending on how that
        // definition is scoped.
        return PinRepositoryImpl(
            tokenManager = scope.get<BCTokenManager>(),
            settingsRepository = scope.get<SettingsRepository>(),
            userRepository = scope.get<UserRepository>(),
            lifecycleObserver = scope.get<LifecycleObserver>(),
            notificationRepository = scope.get<NotificationRepository>(),
        )
    }
}
