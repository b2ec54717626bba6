/*
 * Creates a LifecycleObserverImpl and attaches it to the process-wide lifecycle before handing it
 * to Koin.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserverImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * LifecycleObserver singleton definition
 */
internal object LifecycleObserverDefinition : (Scope, ParametersHolder) -> LifecycleObserver {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): LifecycleObserver {
        // The observer is registered before it is returned, so callers never get one that misses
        // process lifecycle events. LifecycleRegistry.addObserver must run on the main thread, so
        // this invoke must run there too.
        val lifecycleObserver = LifecycleObserverImpl()
        // add lifecycle observer into process lifecycle
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        return lifecycleObserver
    }
}
