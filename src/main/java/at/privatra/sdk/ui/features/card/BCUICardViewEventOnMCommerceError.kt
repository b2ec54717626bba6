/*
 * Internal-typed card event carrying the BCUiError reported for an MCommerce failure.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUICardViewEventOnMCommerceError(val error: BCUiError) : BCUiCardViewEvent(BCUiEventType.INTERNAL)
