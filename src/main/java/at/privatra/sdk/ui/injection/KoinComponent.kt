package at.privatra.sdk.ui.injection

import org.koin.core.Koin

internal interface KoinComponent : at.privatra.sdk.ui.injection.KoinComponent {
    /**
     * Points every lookup at the SDK's own Koin application.
     */
    override fun getKoin(): Koin = InjectionModules.koinApplication.koin
}
