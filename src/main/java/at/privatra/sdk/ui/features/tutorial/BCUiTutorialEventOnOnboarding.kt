package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * A tutorial button asked for the onboarding.
 */
object BCUiTutorialEventOnOnboarding : BCUiTutorialEvent(BCUiEventType.ALL)
