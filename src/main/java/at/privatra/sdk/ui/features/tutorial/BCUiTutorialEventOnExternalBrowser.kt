/*
 * Tutorial event asking for the given URL in an external browser.
 */
package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiTutorialEventOnExternalBrowser(val url: String) :
    BCUiTutorialEvent(BCUiEventType.ALL)
