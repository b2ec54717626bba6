/*
 * Koin definition that builds BlueBuyRepositoryImpl with four dependencies, all resolved from the
 * scope.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepositoryImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each get() is resolved by the type of the constructor parameter in the same position.
 */
internal val BlueBuyRepositoryDefinition: Scope.(ParametersHolder) -> BlueBuyRepositoryImpl =
    {
        BlueBuyRepositoryImpl(
            get(),
            get(),
            get(),
            get(),
        )
    }
