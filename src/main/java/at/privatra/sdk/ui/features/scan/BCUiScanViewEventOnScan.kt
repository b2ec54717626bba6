package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Event: user scanned a code.
 */
class BCUiScanViewEventOnScan(val code: String) : BCUiScanViewEvent(BCUiEventType.ALL)
