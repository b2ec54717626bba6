/*
 * Stateless scan-view event of type ALL, carrying no data.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiScanViewEventOnBluetoothButton : BCUiScanViewEvent(BCUiEventType.ALL)
