/*
 * Wraps the Bluetooth manager and the vending-machine callbacks in Rx streams and suspend calls
 * for the BlueBuy purchase flow. Starting a scan clears the shared state. Each machine later
 * reported by didFindVendingMachine or didFinishScanForVendingMachines is registered for callbacks
 * and pushed into the vendingMachines relay, and a machine whose ssid matches the scan's ssid is
 * connected automatically. connect blocks on an IO thread until didConnect publishes the machine
 * into connectedMachine. Payment requests, drops, disconnects and errors from the machine become
 * events posted to the notification repository, and a disconnect or a drop resets the state so the
 * next scan starts empty.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.bluetooth.BCVendingMachine.BCVendingMachineConnectionCallback
import at.privatra.sdk.bluetooth.BCVendingMachine.BCVendingMachineProductCallback
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenManager.BCTokenApproveResultCallback
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiNoVendingMachineConnectedError
import at.privatra.sdk.ui.business.models.BCUiVendingMachineNotFoundError
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.business.models.toPaymentData
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.utils.rx.Nullable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class BlueBuyRepositoryImpl(
    private val bluetoothManager: BCBluetoothManager,
    private val providerRepository: ProviderRepository,
    private val tokenManager: BCTokenManager,
    private val notificationRepository: NotificationRepository
) : BlueBuyRepository,
    BCBluetoothManager.BCBluetoothManagerCallback,
    BCVendingMachineConnectionCallback,
    BCVendingMachineProductCallback {

    /**
     * Holds the latest list of found machines; it starts as an empty list, so the value lookups in
     * connect and didFindVendingMachine have a list from the start.
     */
    private val vendingMachines: BehaviorRelay<List<BCVendingMachine>> = BehaviorRelay.createDefault(emptyList())
    /**
     * Publishes true when a finished scan delivered at least one machine and false otherwise; as a
     * PublishRelay it gives late subscribers no earlier result.
     */
    private val scanFinished = PublishRelay.create<Boolean>()
    /**
     * Holds the machine reported by didConnect, wrapped in Nullable because RxJava relays cannot
     * carry null; Nullable(null) means no connection.
     */
    private val connectedMachine: BehaviorRelay<Nullable<BCVendingMachine>> = BehaviorRelay.createDefault(Nullable(null))
    /**
     * Set by startScanForVendingMachines and compared with the ssid of each newly found machine to
     * decide whether to auto-connect.
     */
    private var scanSsid: String? = null

    private fun List<BCVendingMachine>.toVendingMachines(): List<VendingMachine> =
        map { it.toVendingMachine() }

    /**
     * Called before every scan and after every disconnect or product drop, so machines from an
     * earlier session are not reused.
     */
    private fun clearState() {
        connectedMachine.accept(Nullable(null))
        vendingMachines.accept(emptyList())
        scanSsid = null
    }

    init {
        // Registers at construction, so scan results reach this instance from the first scan on.
        bluetoothManager.setCallback(this)
    }

    /**
     * Keeps the wrapper when it is empty: Nullable(null) maps to Nullable(null) rather than being
     * dropped.
     */
    private fun fromNullable(value: Nullable<BCVendingMachine>): Nullable<VendingMachine> { // Mapper
        return Nullable(value.value?.toVendingMachine())
    }

    // override methods
    override val onScanFinished: PublishRelay<Boolean>
        get() = scanFinished

    /**
     * A list equal to the previous one, such as the same machines re-sent at the end of a scan, is
     * neither re-mapped nor re-emitted.
     */
    override fun getVendingMachines(): Observable<List<VendingMachine>> =
        vendingMachines.distinctUntilChanged().map { it.toVendingMachines() }

    override val connectedVendingMachine: Observable<Nullable<VendingMachine>>
        get() = connectedMachine.map { fromNullable(it) }

    /**
     * Throws before touching any state when the hardware lacks Bluetooth; otherwise it clears old
     * results and stores the ssid before scanning, so a match found right away is auto-connected.
     */
    override suspend fun startScanForVendingMachines(ssid: String?) {
        if (!bluetoothManager.hardwareSupportsBluetooth())
            throw BCUiBluetoothNotAvailableError

        clearState()
        scanSsid = ssid

        bluetoothManager.startScanForVendingMachines()
    }

    @Throws(BCUiError::class, TimeoutException::class)
    override suspend fun connect(vendingMachine: VendingMachine) {
        // Runs on IO because blockingAwait below holds the thread for up to 30 seconds.
        withContext(Dispatchers.IO) {
            // VendingMachine.id carries the machine's ssid (see toVendingMachine), so the lookup
            // matches on ssid among the current scan results.
            val targetMachine =
                vendingMachines.value?.firstOrNull { it.ssid == vendingMachine.id }
                    ?: throw BCUiVendingMachineNotFoundError

            // Without a card provider this throws a plain Exception before any connect call
            // reaches the machine.
            targetMachine.connect(providerRepository.cardProvider?.currentBarcode ?: throw Exception("Card provider not set!"))

            // wait up to 30 seconds until the machine is reported as connected
            connectedMachine.filter { it.value?.ssid == targetMachine.ssid }
                .timeout(30, TimeUnit.SECONDS)
                .take(1)
                .ignoreElements()
                .blockingAwait()
        }
    }

    override suspend fun stopScanForVendingMachines() {
        bluetoothManager.stopScanForVendingMachines()
    }

    /**
     * Forwards the product to the connected machine, or throws BCUiNoVendingMachineConnectedError
     * when connectedMachine holds none.
     */
    @Throws(BCUiError::class)
    override suspend fun didSelectProduct(product: BCVendingMachineProduct) {
        connectedMachine.value?.value?.didSelectProduct(product)
            ?: throw BCUiNoVendingMachineConnectedError
    }

    override suspend fun disconnect() {
        // Does nothing when no machine is connected; the state reset happens in didDisconnect, not
        // here.
        connectedMachine.value?.value?.disconnect()
    }

    override fun cancelPayment() {
        // Launched in GlobalScope so the non-suspending cancelledAction can call it. Each call
        // reads connectedMachine anew, so if the state is cleared after the cancel, the disconnect
        // is skipped.
        GlobalScope.launch(Dispatchers.IO) {
            connectedMachine.value?.value?.cancelPayment()
            connectedMachine.value?.value?.disconnect()
        }
    }

    // BCBluetoothManagerCallback
    override fun didFindVendingMachine(vendingMachine: BCVendingMachine?) {
        // Null machines are ignored.
        vendingMachine?.let {
            // Copies the list so the relay emits a new list instead of changing the one its
            // subscribers already hold.
            val vendingMachinesList = vendingMachines.value?.toMutableList() ?: mutableListOf()
            // A machine that is reported again and equals one in the list is skipped, so callbacks
            // and auto-connect happen once per scan.
            if (!vendingMachinesList.contains(it)) {
                it.setCallbacks(this, this)
                vendingMachinesList.add(it)
                vendingMachines.accept(vendingMachinesList) // add to list
                // connect is a suspend function, so the auto-connect runs in a coroutine.
                if (it.ssid == scanSsid) { // connect
                    GlobalScope.launch {
                        try {
                            connect(it.toVendingMachine())
                        } catch (e: Exception) {
                            // No caller awaits this coroutine, so connect failures, including the
                            // 30-second timeout, are posted as error events.
                            notificationRepository.post(
                                BCUiBluebuyViewEventOnError(e.map())
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list with the final scan result; a null list leaves the current list as
     * it is.
     */
    override fun didFinishScanForVendingMachines(
        vendingMachines: List<BCVendingMachine>?,
        exception: Exception?
    ) {
        // Callbacks are set on every machine in the final list, including ones already registered
        // by didFindVendingMachine.
        vendingMachines?.let { machines ->
            machines.forEach { it.setCallbacks(this, this) }

            this.vendingMachines.accept(machines)
        }

        // For example, two machines emit true, and a null or empty list emits false; exception is
        // not inspected.
        onScanFinished.accept(!(vendingMachines == null || vendingMachines.isEmpty()))
    }

    /**
     * The missing permission names are not passed on; only a generic permission error is posted.
     */
    override fun onBluetoothPermissionMissing(permissions: Array<String>?) {
        notificationRepository.post(BCUiBluebuyViewEventOnError(BCUiBluetoothPermissionError))
    }

    // callback
    override fun didConnect(vendingMachine: BCVendingMachine?, error: Exception?) {
        // On error only an event is posted and connectedMachine stays unchanged, so a waiting
        // connect keeps blocking until its 30-second timeout.
        error?.let {
            notificationRepository.post(BCUiBluebuyViewEventOnError(error.map()))
        } ?: connectedMachine.accept(Nullable(vendingMachine))
    }

    /**
     * The state is reset whether or not the disconnect carried an error.
     */
    override fun didDisconnect(vendingMachine: BCVendingMachine?, error: Exception?) {
        error?.let { exception ->
            notificationRepository.post(
                BCUiBluebuyViewEventOnError(
                    exception.map(),
                    vendingMachine?.toPaymentData()
                )
            )
        }

        clearState()
    }

    /**
     * On success it posts a payment request whose confirm action approves the token with the card
     * barcode and then finalizes the payment; the cancel action goes through cancelPayment.
     */
    override fun requestPayment(vendingMachine: BCVendingMachine, error: Exception?) {
        error?.let { exception ->
            notificationRepository.post(
                BCUiBluebuyViewEventOnError(exception.map())
            )
        } ?: run {
            // confirmedAction reads connectedMachine when the user confirms, not when the request
            // arrives, so if the state has been cleared by then the action throws
            // BCUiNoVendingMachineConnectedError.
            notificationRepository.post(
                BCUiBluebuyViewEventOnRequestPayment(
                    vendingMachine.toPaymentData(
                        confirmedAction = {
                            connectedMachine.value?.value?.let { connected ->
                                tokenManager.approvePayment(
                                    providerRepository.cardProvider?.currentBarcode
                                        ?: throw Exception("Card provider not set!"),
                                    connected.token,
                                    object : BCTokenApproveResultCallback {
                                        override fun onResult(barcode: String, token: String) {
                                            // finalizePayment takes the approved token first and
                                            // the barcode second, the reverse of onResult's
                                            // parameter order.
                                            connected.finalizePayment(token, barcode)
                                        }
                                        override fun onError(exception: BCTokenException?) {
                                            // An event is posted only when an exception is
                                            // supplied.
                                            exception?.let {
                                                notificationRepository.post(
                                                    BCUiBluebuyViewEventOnError(
                                                        exception.map(),
                                                        connected.toPaymentData()
                                                    )
                                                )
                                            }
                                        }
                                    }
                                )
                            } ?: throw BCUiNoVendingMachineConnectedError
                        },
                        cancelledAction = { cancelPayment() }
                    )
                )
            )
        }
    }

    /**
     * Either outcome ends the purchase: it posts an error with the machine's payment data or a
     * success event, then clears the state.
     */
    override fun didDropProduct(vendingMachine: BCVendingMachine?, error: Exception?) {
        error?.let { exception ->
            notificationRepository.post(
                BCUiBluebuyViewEventOnError(exception.map(), vendingMachine?.toPaymentData())
            )
        } ?: notificationRepository.post(BCUiBluebuyViewEventOnSuccess)

        clearState()
    }
}
