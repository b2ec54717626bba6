/*
 * Registers the UI view services in a Koin module, under their interface types, so callers must
 * resolve them by those types and not by any concrete class. Four of them are factories, which
 * produce a new instance on every resolution. The other seven are singles, with one instance per
 * container that is created on first request and then shared. The definition objects themselves
 * are declared elsewhere in this package.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.koin.core.module.Module

internal object ViewServicesModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Factory bindings: each resolution builds a fresh object, so no state is shared between
        // the classes that receive these services.
        module.factory<NavigationService>(definition = NavigationServiceDefinition)
        module.factory<MessageService>(definition = MessageServiceFactory)
        module.factory<PermissionService>(definition = PermissionServiceFactory)
        module.factory<StatusBarColorManager>(definition = StatusBarColorManagerFactory)
        // Single bindings: one shared instance for the container's lifetime. For example, the
        // `PinService` given to the welcome view model is the same object every other consumer
        // gets.
        module.single<ProgressService>(definition = ProgressServiceDefinition)
        module.single<NotificationService>(definition = NotificationServiceDefinition)
        module.single<LifecycleObserver>(definition = LifecycleObserverDefinition)
        module.single<LocationService>(definition = LocationServiceDefinition)
        module.single<DeviceService>(definition = DeviceServiceDefinition)
        module.single<OnboardingService>(definition = OnboardingServiceDefinition)
        module.single<PinService>(definition = PinServiceDefinition)
    }
}
