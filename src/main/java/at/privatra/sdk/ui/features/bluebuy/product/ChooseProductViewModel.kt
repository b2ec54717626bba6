/*
 * Holds the chosen vending machine and exposes its products and currency, posting a selection
 * event to the notification repository when a product is picked.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import androidx.lifecycle.ViewModel
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.bluebuy.VendingMachine
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.notification.NotificationRepository

internal class ChooseProductViewModel(
    private val notificationRepository: NotificationRepository,
) : ViewModel() {
    lateinit var machine: VendingMachine

    /**
     * Falls back to EUR when the machine has no currency; throws if initialize has not run.
     */
    val currency: Currency
        get() = Currency(machine.currency ?: "EUR")

    val products
        get() = machine.products

    fun initialize(machine: VendingMachine) {
        this.machine = machine
    }

    fun onSelected(product: BCVendingMachineProduct) {
        notificationRepository.post(ChooseProductViewEventOnSelected(product))
    }
}
