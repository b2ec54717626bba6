/*
 * Builds the NotificationRepository for Koin and exposes it only through its interface type.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.notification.NotificationRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * NotificationRepository singleton definition
 */
internal object NotificationRepositoryDefinition : (Scope, ParametersHolder) -> NotificationRepository {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NotificationRepository {
        // Only the Android context is passed in, so no other Koin definition has to be resolved
        // first.
        return NotificationRepositoryImpl(
            scope.androidContext(),
        )
    }
}
