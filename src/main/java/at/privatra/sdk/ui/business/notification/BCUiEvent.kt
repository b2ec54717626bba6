package at.privatra.sdk.ui.business.notification

import java.io.Serializable

/**
 * Base of every event posted through the NotificationRepository. The action name is the intent
 * action under which ALL events are broadcast to the host app.
 */
abstract class BCUiEvent(val type: BCUiEventType) : Serializable {
    abstract val actionName: String
}
