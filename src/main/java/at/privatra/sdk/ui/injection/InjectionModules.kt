/*
 * Owns the SDK's own Koin application, which is built with `koinApplication` rather than started
 * globally, so it stays apart from any Koin instance the host app uses. It combines four modules
 * for services, repositories, providers and view models. `init` must run before anything that
 * needs the Android context is resolved.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module

internal object InjectionModules {

    /**
     * This is built the first time this object is touched, and at that moment each getter below
     * creates a fresh `Module` from its declaration.
     */
    internal val koinApplication: KoinApplication = koinApplication {
        modules(
            listOf(
                serviceModule,
                repositoryModule,
                providerModule,
                viewModelModule,
            )
        )
    }

    private val serviceModule: Module
        get() = module(moduleDeclaration = ViewServicesModule)

    private val repositoryModule: Module
        get() = module(moduleDeclaration = RepositoriesModuleDefinition)

    private val providerModule: Module
        get() = module(moduleDeclaration = UiProviderModuleDefinition)

    private val viewModelModule: Module
        get() = UiModule

    /**
     * The application context is stored instead of the given one, so that an activity is not held
     * by the container. Any exception here is swallowed, and a failed or repeated call simply
     * returns.
     */
    internal fun init(context: Context) {
        try {
            koinApplication.androidContext(context.applicationContext)
        } catch (e: Exception) {
            // failures while registering the context are ignored
        }
    }
}
