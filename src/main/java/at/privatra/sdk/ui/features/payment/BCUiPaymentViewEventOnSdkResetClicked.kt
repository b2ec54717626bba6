/*
 * Stateless payment-view event of type ALL; BCUiPrivatraViewModel answers it by resetting the PIN
 * repository.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPaymentViewEventOnSdkResetClicked : BCUiPaymentViewEvent(BCUiEventType.ALL)
