/*
 * Tutorial event asking for a titled URL in the in-app browser.
 */
package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiTutorialEventOnInternalBrowser(val title: String, val url: String) :
    BCUiTutorialEvent(BCUiEventType.ALL)
