/*
 * Extensions that attach both machine callbacks in one call and map an SDK machine to the UI
 * VendingMachine, using the machine's ssid as its id.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.bluetooth.BCVendingMachine.BCVendingMachineConnectionCallback
import at.privatra.sdk.bluetooth.BCVendingMachine.BCVendingMachineProductCallback

fun BCVendingMachine.setCallbacks(connectionCallback: BCVendingMachineConnectionCallback, productCallBack: BCVendingMachineProductCallback) {
    this.setConnectionCallback(connectionCallback)
    this.setProductCallback(productCallBack)
}

fun BCVendingMachine.toVendingMachine() = VendingMachine(
    id = ssid,
    title = name,
    products = products,
    currency = currency
)
