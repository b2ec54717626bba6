/*
 * Base type for scan-screen events; every subclass reports the same action name, available both
 * from the companion and from each instance.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiScanViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    companion object {
        val actionName: String
            get() = ACTION_NAME

        private const val ACTION_NAME = "BCUiScanViewEvent"
    }

    /**
     * The instance property reads the companion getter, so both always return the same constant.
     */
    override val actionName = Companion.actionName
}
