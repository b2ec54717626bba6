/*
 * Builds a NotificationServiceImpl for Koin without touching the scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * NotificationService singleton definition
 */
internal object NotificationServiceDefinition : (Scope, ParametersHolder) -> NotificationServiceImpl {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NotificationServiceImpl {
        // This takes no constructor arguments, so it cannot fail on a missing binding.
        return NotificationServiceImpl()
    }
}
