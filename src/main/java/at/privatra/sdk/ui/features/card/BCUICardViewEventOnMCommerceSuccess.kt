/*
 * Internal card event carrying a barcode and an optional token that defaults to empty.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUICardViewEventOnMCommerceSuccess(val token: String = "", val barcode: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)
