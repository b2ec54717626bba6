package at.privatra.sdk.ui.bluebuy

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE
import android.os.Looper
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.injection.InjectionModules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BleVendingMachine
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Job 13, vending: from BlueBuyRepository and from the Bluebuy screen, against the stand-in machine and services. */
@RunWith(RobolectricTestRunner::class)
class VendingTest {
    @get:Rule
    val sdk = SdkRule()
    private val koin get() = InjectionModules.koinApplication.koin
    private val events = CopyOnWriteArrayList<BCUiBluebuyViewEvent>()

    @Before
    fun bluetoothOn() {
        shadowOf(sdk.app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, true)
        shadowOf(sdk.app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        sdk.vending.addMachine("bluebuy-7", "Snack Corner", linkedMapOf("Water" to 150, "Chips" to 220))
        koin.get<NotificationRepository>().bluebuyViewEvent.subscribe { events += it }
    }

    /** A host app's card provider: the wallet's one card and its barcode from the token manager. */
    private fun hostCardProvider() {
        sdk.unlockedWallet("Main account")
        val manager = BCTokenManager.Instance.get()
        val card = answer<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = answer<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }.onlineLongCode
        val account = BCUiPayableAccount(card.id, card.contractId, card.displayName, null, true)
        BCUiSdk.setCardProvider(object : BCUiCardProvider {
            override val payableAccounts = listOf(account)
            override val canPay = true
            override val currentPayableAccount = account
            override val currentContractId = card.contractId
            override val currentBarcode: String? = barcode
        })
    }

    private fun <T> answer(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T {
        var result: Result<T>? = null
        call(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(value: T) { result = Result.success(value) }
            override fun onError(e: BCTokenException) { result = Result.failure(e) }
        })
        sdk.idleUntil("the token manager's answer") { result != null }
        return result!!.getOrThrow()
    }

    /** Scans and connects through the repository, as the machine chooser does with the row the user taps. */
    private fun connect(peer: BleVendingMachine): BlueBuyRepository {
        val repository = koin.get<BlueBuyRepository>()
        peer.advertise()
        runBlocking { repository.startScanForVendingMachines(null) }
        sdk.idleUntil("machine found") { repository.getVendingMachines().blockingFirst().isNotEmpty() }
        val machine = repository.getVendingMachines().blockingFirst().single()
        var connected = false
        thread { runBlocking { repository.connect(machine) }; connected = true }
        sdk.idleUntil("connected", clock = true) { connected }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the last chunks of the app's frame
        return repository
    }

    @Test
    fun aServerMachineVendsTheProductChosenInTheAppOncePaid() {
        hostCardProvider()
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(2, 220, 1)
        val repository = connect(peer)
        val products = repository.connectedVendingMachine.blockingFirst().value!!.products!!
        runBlocking { repository.didSelectProduct(products[1]) }
        sdk.idleUntil("payment requested", clock = true) { events.any { it is BCUiBluebuyViewEventOnRequestPayment } }
        val request = events.filterIsInstance<BCUiBluebuyViewEventOnRequestPayment>().single().paymentData
        assertEquals(listOf(220, "Snack Corner"), listOf(request.amount, request.merchant))

        request.confirmedAction!!()
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(2))
    }

    @Test
    fun aBbMachineVendsTheProductChosenOnItsKeypad() {
        hostCardProvider()
        val peer = BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").product(4, 120, 1)
        connect(peer)
        peer.press(4)
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(4))
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
