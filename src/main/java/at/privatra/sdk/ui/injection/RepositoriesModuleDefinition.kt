/*
 * Registers shared preferences, the token and Bluetooth managers and the UI repositories in a Koin
 * module, each as a single bound to its interface or platform type, so all consumers share one
 * instance.
 */
package at.privatra.sdk.ui.injection

import android.content.SharedPreferences
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import org.koin.core.module.Module

/**
 * Koin builds each single lazily on its first get(), so the order of these declarations does not
 * set construction order. Lookups must use the bound types given here, because the implementation
 * classes are not registered under their own types.
 */
internal val RepositoriesModuleDefinition: Module.() -> Unit = {

    single<SharedPreferences>(definition = SharedPreferencesDefinition)

    single<BCTokenManager>(definition = TokenManagerDefinition)

    single<BCBluetoothManager>(definition = BluetoothManagerDefinition)

    single<ProviderRepository>(definition = ProviderRepositoryDefinition)

    single<SettingsRepository>(definition = SettingsRepositoryDefinition)

    single<UserRepository>(definition = UserRepositoryDefinition)

    single<NotificationRepository>(definition = NotificationRepositoryDefinition)

    single<PinRepository>(definition = PinRepositoryDefinition)

    single<CardRepository>(definition = CardRepositoryFactory)

    single<BlueBuyRepository>(definition = BlueBuyRepositoryDefinition)
}
