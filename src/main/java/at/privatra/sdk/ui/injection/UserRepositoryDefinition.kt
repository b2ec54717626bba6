/*
 * Builds the UserRepository for Koin on top of a SharedPreferences instance resolved from the
 * scope.
 */
package at.privatra.sdk.ui.injection

import android.content.SharedPreferences
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.business.user.UserRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * UserRepository singleton definition
 */
internal object UserRepositoryDefinition : (Scope, ParametersHolder) -> UserRepository {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): UserRepository {
        // SharedPreferences is looked up by class with no qualifier, so it resolves to the
        // unqualified SharedPreferences binding.
        return UserRepositoryImpl(
            scope.get(SharedPreferences::class),
        )
    }
}
