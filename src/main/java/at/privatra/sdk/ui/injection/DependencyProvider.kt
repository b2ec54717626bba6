/*
 * Gives classes not created by Koin lazy access to the settings repository, resolved from the
 * SDK's private container on first read.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.settings.SettingsRepository
import org.koin.core.component.inject

internal object DependencyProvider : KoinComponent {

    val settingsRepository: SettingsRepository by inject()

}
