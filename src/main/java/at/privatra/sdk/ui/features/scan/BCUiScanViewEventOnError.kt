/*
 * Scan-screen event that carries an error type and is built with BCUiEventType.ALL.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiScanViewEventOnError(val errorType: BCUiError) : BCUiScanViewEvent(BCUiEventType.ALL)
