/*
 * Builds the SettingsRepository for Koin from the Android context and the BCTokenManager.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * SettingsRepository singleton definition
 */
internal object SettingsRepositoryDefinition : (Scope, ParametersHolder) -> SettingsRepository {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): SettingsRepository {
        // BCTokenManager comes from the scope, so its binding must exist before this definition
        // resolves, just as it must for PinRepositoryDefinition.
        return SettingsRepositoryImpl(
            scope.androidContext(),
            scope.get<BCTokenManager>(),
        )
    }
}
