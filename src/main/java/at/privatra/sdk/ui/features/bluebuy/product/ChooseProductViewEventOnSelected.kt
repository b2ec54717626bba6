package at.privatra.sdk.ui.features.bluebuy.product

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View event class
 */
internal class ChooseProductViewEventOnSelected(val product: BCVendingMachineProduct) :
    ChooseProductViewEvent(BCUiEventType.INTERNAL)
