/*
 * Base for this feature's SDK UI events: every instance reports the sealed class's simple name as
 * its action name, shared through the companion.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class BCUiPrivatraViewEvent private constructor(
  type: BCUiEventType
) : BCUiEvent(type) {
  companion object {
    val actionName: String
      get() = BCUiPrivatraViewEvent::class.java.simpleName
  }
  override val actionName: String get() = Companion.actionName

}
