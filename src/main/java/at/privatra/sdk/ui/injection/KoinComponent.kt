/*
 * Makes implementers resolve dependencies from the SDK's private container instead of the global
 * Koin.
 */
package at.privatra.sdk.ui.injection

import org.koin.core.Koin

internal interface KoinComponent : org.koin.core.component.KoinComponent {
    override fun getKoin(): Koin = InjectionModules.koinApplication.koin
}
