/*
 * Declares the vending-machine flow used by the UI: scanning for machines, optionally for one
 * merchant id, connecting, choosing a product, cancelling the payment and disconnecting. Callers
 * receive state through Rx streams: the found machines as a list, and the connected machine
 * wrapped in Nullable, because RxJava streams cannot carry null.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.utils.rx.Nullable

import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeoutException

/**
 * Asynchronous methods suspend. Failures surface as the declared BCUiError, and connect may also
 * raise TimeoutException.
 */
internal interface BlueBuyRepository {

    val onScanFinished: PublishRelay<Boolean>

    @Throws(BCUiError::class)
    suspend fun didSelectProduct(product: BCVendingMachineProduct)

    fun cancelPayment()

    val connectedVendingMachine: Observable<Nullable<VendingMachine>>

    @Throws(BCUiError::class, TimeoutException::class)
    suspend fun connect(vendingMachine: VendingMachine)

    suspend fun disconnect()

    fun getVendingMachines(): Observable<List<VendingMachine>>

    suspend fun startScanForVendingMachines(fromMerchantId: String?)

    suspend fun stopScanForVendingMachines()
}
