package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The settings item for adding a card was pressed.
 */
internal object BCUiSettingsViewEventOnOnboardingClicked : BCUiSettingsViewEvent(BCUiEventType.ALL)
