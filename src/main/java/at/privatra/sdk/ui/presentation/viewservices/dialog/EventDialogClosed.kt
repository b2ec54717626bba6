package at.privatra.sdk.ui.presentation.viewservices.dialog

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when a message dialog has closed.
 */
object EventDialogClosed : DialogEvent(BCUiEventType.INTERNAL)
