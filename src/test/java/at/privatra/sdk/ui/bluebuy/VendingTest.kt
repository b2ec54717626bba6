/*
 * Tests vending against BleVendingMachine peers, both through BlueBuyRepository and through the
 * Bluebuy screen. SdkRule installs the SDK afresh for each test, and bluetoothOn then switches on
 * Robolectric's Bluetooth and registers a server-side machine. A test either builds a host card
 * provider or walks the payment screen to its scanner. It then connects through the repository or
 * by tapping rows and waits in sdk.idleUntil until an event lands in events. Every event comes
 * from NotificationRepository's bluebuyViewEvent, and results are judged by those events and by
 * the peer's stock.
 */
package at.privatra.sdk.ui.bluebuy

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.CAMERA
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.vas.VasWebView
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import at.privatra.sdk.ui.firstrun.firstRun
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BleVendingMachine
import swipebutton.SwipeButton
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Job 13, vending: from BlueBuyRepository and from the Bluebuy screen, against the stand-in machine and services. */
@RunWith(RobolectricTestRunner::class)
class VendingTest {
    /**
     * Unlike the rule's default hostApp, this config passes no sdkHost. The lambda's argument is
     * the server's host and port, which becomes the staging endpoint override.
     */
    @get:Rule
    val sdk = SdkRule { BCUiConfig(BCUiEnvironment.STAGING, appScheme = "hostapp", stagingEndpoint = it) }
    /**
     * A getter, so Koin is read at each use, after the rule's before() has initialized the SDK,
     * and not when JUnit builds the test instance.
     */
    private val koin get() = InjectionModules.koinApplication.koin
    /**
     * Events may be published on the SDK's own threads while the test thread iterates the list
     * inside idleUntil conditions. A copy-on-write list allows both without a
     * ConcurrentModificationException. JUnit builds a new instance for each test, so the list
     * starts empty every time.
     */
    private val events = CopyOnWriteArrayList<BCUiBluebuyViewEvent>()

    @Before
    fun bluetoothOn() {
        // The LE feature, both runtime permissions and an enabled adapter are the baseline; single
        // tests turn some of them off again.
        shadowOf(sdk.app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, true)
        shadowOf(sdk.app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // linkedMapOf keeps insertion order, so Water is listed before Chips.
        sdk.vending.addMachine("bluebuy-7", "Snack Corner", linkedMapOf("Water" to 150, "Chips" to 220))
        // Every Bluebuy view event from here on is collected, including those from repository
        // calls made without any screen.
        koin.get<NotificationRepository>().bluebuyViewEvent.subscribe { events += it }
    }

    /** A host app's card provider: the wallet's one card and its barcode from the token manager. */
    private fun hostCardProvider(bluebuy: Boolean = true) {
        // Exactly one card, so the single() calls below hold.
        sdk.registeredWallet("Main account")
        val manager = BCTokenManager.Instance.get()
        val card = sdk.answer<List<BCCard>> { manager.getCards(it) }.single()
        // The online long code is the barcode the provider hands out as currentBarcode.
        val barcode = sdk.answer<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }.onlineLongCode
        // The last argument is the account's bluebuy flag;
        // anAccountThatCannotBuyAtMachinesStartsNoScan passes false.
        val account = BCUiPayableAccount(card.id, card.contractId, card.displayName, null, bluebuy)
        BCUiSdk.setCardProvider(object : BCUiCardProvider {
            override val payableAccounts = listOf(account)
            override val canPay = true
            override val currentPayableAccount = account
            override val currentContractId = card.contractId
            override val currentBarcode: String? = barcode
        })
    }

    /** Scans and connects through the repository, as the machine chooser does with the row the user taps. */
    private fun connect(peer: BleVendingMachine): BlueBuyRepository {
        val repository = koin.get<BlueBuyRepository>()
        // The peer advertises before the scan starts, so the first scan can find it.
        peer.advertise()
        runBlocking { repository.startScanForVendingMachines(null) }
        // Waits until the repository's machine list is non-empty; single() below then fails if
        // more than one machine turned up.
        sdk.idleUntil("machine found") { repository.getVendingMachines().blockingFirst().isNotEmpty() }
        val machine = repository.getVendingMachines().blockingFirst().single()
        var connected = false
        // connect suspends on work that needs the main looper, and only idleUntil on this test
        // thread runs that looper. Blocking this thread would stall both, so connect runs on its
        // own thread and sets the flag when it returns.
        thread { runBlocking { repository.connect(machine) }; connected = true }
        // clock = true lets the looper's clock run on to tasks due within a second, such as paced
        // Bluetooth writes.
        sdk.idleUntil("connected", clock = true) { connected }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the last chunks of the app's frame
        return repository
    }

    /** Chooses the product in the app, as the product chooser does; returns the payment the user is asked to confirm. */
    private fun requestPayment(repository: BlueBuyRepository, index: Int): BCUiBluebuyPaymentData {
        // Both !! are preconditions: connect must have left a connected machine whose product list
        // is loaded.
        val products = repository.connectedVendingMachine.blockingFirst().value!!.products!!
        runBlocking { repository.didSelectProduct(products[index]) }
        sdk.idleUntil("payment requested", clock = true) { events.any { it is BCUiBluebuyViewEventOnRequestPayment } }
        // single() also asserts that the product choice raised exactly one payment request.
        return events.filterIsInstance<BCUiBluebuyViewEventOnRequestPayment>().single().paymentData
    }

    @Test
    fun aServerMachineVendsTheProductChosenInTheAppOncePaid() {
        hostCardProvider()
        // The peer holds product slot 2 at price 220 with a stock of 1. Choosing index 1 must
        // therefore request 220 from "Snack Corner".
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(2, 220, 1)
        val payment = requestPayment(connect(peer), 1)
        assertEquals(listOf(220, "Snack Corner"), listOf(payment.amount, payment.merchant))

        // Confirming stands in for the user's swipe. After success, the stock drops from 1 to 0.
        payment.confirmedAction!!()
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(2))
    }

    @Test
    fun aVendThatFailsIsReportedWithItsPayment() {
        hostCardProvider()
        // Slot 1 has no stock, so the vend fails after payment.
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(1, 150, 0)
        requestPayment(connect(peer), 0).confirmedAction!!()
        sdk.idleUntil("the failure", clock = true) { events.any { it is BCUiBluebuyViewEventOnError } }
        val failure = events.filterIsInstance<BCUiBluebuyViewEventOnError>().single()
        // The error text comes from the Bluetooth module's resources, and the failure still
        // carries the merchant of the payment that was made.
        assertEquals(listOf(sdk.app.getString(at.privatra.sdk.bluetooth.R.string.privatra_sdk_bluetooth_error_vend_failure), "Snack Corner"),
            listOf(failure.error.message, failure.paymentData?.merchant))
    }

    @Test
    fun cancellingThePaymentAbortsTheMachinesSession() {
        hostCardProvider()
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(1, 150, 1)
        // Cancelling instead of confirming must make the peer record an abort and leave its single
        // item in stock.
        requestPayment(connect(peer), 0).cancelledAction!!()
        sdk.idleUntil("the session aborted", clock = true) { peer.wasAborted() }
        assertEquals(1, peer.stock(1))
    }

    @Test
    fun aScanWithoutTheBluetoothPermissionIsReported() {
        // Runs before any card provider or peer exists; the scan must be refused before it reaches
        // the adapter.
        shadowOf(sdk.app).denyPermissions(BLUETOOTH_SCAN)
        runBlocking { koin.get<BlueBuyRepository>().startScanForVendingMachines(null) }
        sdk.idleUntil("the error") { events.any { it is BCUiBluebuyViewEventOnError } }
        // events.single() proves that the refusal is the only event raised.
        assertEquals(BCUiBluetoothPermissionError, (events.single() as BCUiBluebuyViewEventOnError).error)
    }

    @Test
    fun aBbMachineVendsTheProductChosenOnItsKeypad() {
        hostCardProvider()
        // On this machine the product is chosen on the machine: no payment request is confirmed,
        // and a press on slot 4 alone leads to success.
        val peer = BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").product(4, 120, 1)
        connect(peer)
        peer.press(4)
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(4))
    }

    /** The public Bluebuy fragment in the host's activity, for the machine it names or any, scanning on its chooser. */
    private fun hostsBluebuyScreen(machine: String? = null): HostActivity {
        val activity = sdk.launch().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiBluebuyFragment.createInstance(machine)).commitNow()
        // With a named machine the screen shows the connect headline formatted with that name;
        // otherwise it shows the chooser's generic headline.
        val headline = machine?.let { sdk.app.getString(R.string.bcui_blueBuy_machineConnect_headline, it) }
        sdk.idleUntil("the machine chooser") { shown(activity, headline ?: sdk.app.getString(R.string.bcui_blueBuy_machinechooserview_headline)) != null }
        return activity
    }

    @Test
    fun theHostsBluebuyScreenConnectsToTheMachineItNamesAndABbMachineVendsOnItsKeypad() {
        hostCardProvider()
        val activity = hostsBluebuyScreen("bbCorner-3")
        val peer = BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").product(4, 120, 1)
        // The screen was already scanning before the peer advertises, so the named machine is
        // found mid-scan.
        peer.advertise()
        sdk.idleUntil("the keypad asked for", clock = true) { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_productchooserview_onMachine_title)) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the last chunks of the app's frame
        peer.press(4)
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(4))
    }

    /** A returning user's payment screen with a card that may buy at machines; the scanner its web page asks for. */
    private fun paymentScreensScanner(): HostActivity {
        // The wallet's only card is marked as able to buy at machines in the payment service
        // before the payment screen loads it.
        sdk.payments.setBluebuy(sdk.registeredWallet("Main account").single(), true)
        // The scanner opened below needs the camera permission.
        shadowOf(sdk.app).grantPermissions(CAMERA)
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.PINVERIFIEDBYAPP)
        val activity = sdk.firstRun()
        sdk.skipTutorial(activity)
        sdk.idleUntil("the card's barcode", clock = true) { activity.findViewById<BarcodeView>(R.id.barcodeView)?.viewModel != null }
        (shadowOf(activity.supportFragmentManager.views().first { it is VasWebView } as VasWebView).getJavascriptInterface("privatra") as VasWebViewJSBridge).native_bc_scan_code()
        // The scanner shows once its Bluetooth button is visible.
        sdk.idleUntil("the scanner", clock = true) { activity.findViewById<View>(R.id.bluetoothButton)?.isShown == true }
        return activity
    }

    @Test
    fun thePaymentScreensScannerOpensTheBluebuyScreenWhereAServerMachineVendsTheProductChosenAndConfirmed() {
        val activity = paymentScreensScanner()
        // The scanner's Bluetooth button leads to the Bluebuy machine chooser, since Bluetooth and
        // its permissions are already granted.
        activity.findViewById<View>(R.id.bluetoothButton).performClick()
        sdk.idleUntil("the machine chooser") { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_machinechooserview_headline)) != null }
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(2, 220, 1)
        peer.advertise()
        tap(activity, "bluebuy-7")
        // A product row is found by its price text, 220 formatted in EUR.
        tap(activity, Currency("EUR").formatAmount(220)!!)
        sdk.idleUntil("the payment confirmation", clock = true) { activity.supportFragmentManager.views().any { it is SwipeButton && it.isShown } }
        activity.supportFragmentManager.views().first { it is SwipeButton && it.isShown }.apply {
            // Down at the button's left edge, then up one pixel past its right edge, swipes the
            // whole width to confirm the payment.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 1f, 0))
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width + 1f, 1f, 0))
        }
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(2))
    }

    @Test
    fun aBbMachinesEmptySlotOnTheFirstVendShowsItsErrorOnTheCard() {
        val activity = paymentScreensScanner()
        activity.findViewById<View>(R.id.bluetoothButton).performClick()
        sdk.idleUntil("the machine chooser") { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_machinechooserview_headline)) != null }
        // Slot 4 is empty, so the first vend fails, and the error must show on the card.
        val peer = BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").product(4, 120, 0)
        peer.advertise()
        // The chooser lists "bbCorner-3" under the row text "Corner-3", and shown matches the
        // whole text.
        tap(activity, "Corner-3")
        sdk.idleUntil("the keypad asked for", clock = true) { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_productchooserview_onMachine_title)) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the last chunks of the app's frame
        peer.press(4)
        val error = sdk.app.getString(at.privatra.sdk.bluetooth.R.string.privatra_sdk_bluetooth_online_error_code_1)
        sdk.idleUntil("the error on the card", clock = true) { shown(activity, error) != null }
    }

    @Test
    fun machinesFoundTogetherAreBothListedAndOneChosenAfterTheScanSellsItsProduct() {
        hostCardProvider()
        val activity = hostsBluebuyScreen()
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(2, 220, 1)
        // A second peer needs its own address to be listed as a separate machine.
        BleVendingMachine("00:11:22:33:44:66", "bbCorner-3", "Corner Shop").advertise()
        peer.advertise()
        Thread.sleep(500) // both loaded before the app hears of either
        sdk.idleUntil("both listed") { shown(activity, "Corner-3") != null && shown(activity, "bluebuy-7") != null }
        var scanEnded = false
        // Subscribed only after both machines are listed; the scan's end is then driven by
        // advancing the clock ten seconds.
        koin.get<BlueBuyRepository>().onScanFinished.subscribe { scanEnded = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the scan's time
        sdk.idleUntil("the scan's end") { scanEnded }
        // The chosen machine must still connect and sell after the scan has ended.
        tap(activity, "bluebuy-7")
        tap(activity, Currency("EUR").formatAmount(220)!!)
        sdk.idleUntil("payment requested", clock = true) { events.any { it is BCUiBluebuyViewEventOnRequestPayment } }
        events.filterIsInstance<BCUiBluebuyViewEventOnRequestPayment>().single().paymentData.confirmedAction!!()
        sdk.idleUntil("vended", clock = true) { BCUiBluebuyViewEventOnSuccess in events }
        assertEquals(0, peer.stock(2))
    }

    @Test
    fun anAccountThatCannotBuyAtMachinesStartsNoScan() {
        hostCardProvider(bluebuy = false)
        val activity = sdk.launch().get()
        // Opened without a machine name, so the screen would otherwise start a scan for any
        // machine.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiBluebuyFragment.createInstance()).commitNow()
        sdk.idleUntil("refused") { shown(activity, sdk.app.getString(R.string.bcui_error_bluebuy_notSupported_title)) != null }
        // No callback on the LE scanner's shadow proves that the refusal came before any scan
        // started.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun aScanThatFindsNoMachineOffersToScanAgain() {
        hostCardProvider()
        val activity = hostsBluebuyScreen()
        // No peer advertises, so the scan runs out empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the scan's time
        sdk.idleUntil("no machines") { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_error_noMachines_title)) != null }
        // Retry starts a new scan; the peer advertises after it and must be listed.
        tap(activity, sdk.app.getString(R.string.bcui_button_retry))
        BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").advertise()
        sdk.idleUntil("the machine listed", clock = true) { shown(activity, "Corner-3") != null }
    }

    @Test
    fun theBluetoothButtonAsksToTurnBluetoothOnThenForItsPermissionsBeforeTheBluebuyScreen() {
        // Both Bluetooth being off and the missing permissions apply before the payment screen is
        // even built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(sdk.app).denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        val activity = paymentScreensScanner()
        activity.findViewById<View>(R.id.bluetoothButton).performClick()
        sdk.idleUntil("Bluetooth is off") { shown(activity, sdk.app.getString(R.string.bcui_permission_bluetooth_disabled_title)) != null }
        tap(activity, sdk.app.getString(R.string.bcui_button_settings))
        // The Settings button starts the system's Bluetooth settings screen, which the
        // application's shadow records.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(sdk.app).nextStartedActivity.action)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activity.findViewById<View>(R.id.bluetoothButton).performClick()
        // With Bluetooth on, a second click leads past the disabled dialog to a prompt whose
        // Continue button asks for the permissions.
        tap(activity, sdk.app.getString(R.string.bcui_button_continue))
        sdk.idleUntil("the permissions asked for") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toList())
        // The chooser must not show before the permissions are granted.
        assertEquals(null, shown(activity, sdk.app.getString(R.string.bcui_blueBuy_machinechooserview_headline)))
        shadowOf(sdk.app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // The system's answer is delivered by hand: both permissions granted, matching the two
        // requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PERMISSION_GRANTED })
        sdk.idleUntil("the machine chooser") { shown(activity, sdk.app.getString(R.string.bcui_blueBuy_machinechooserview_headline)) != null }
    }

    /**
     * Depth first: each view comes before its descendants.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())

    /**
     * Walks each fragment's view and then its child fragments recursively, so nested and dialog
     * fragments are covered. Views outside any fragment are not reached.
     */
    private fun FragmentManager.views(): Sequence<View> =
        fragments.asSequence().flatMap { (it.view?.let(::views) ?: emptySequence()) + it.childFragmentManager.views() }

    /** The text as a shown view of the SDK's fragments (dialogs and sheets included). */
    private fun shown(activity: HostActivity, text: String) = activity.supportFragmentManager.views()
        .firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /** Waits for the text to show and taps the row or button that holds it. */
    private fun tap(activity: HostActivity, text: String) {
        sdk.idleUntil("\"$text\" shown", clock = true) { shown(activity, text) != null }
        // The text view itself often has no click listener. This climbs its parents to the first
        // that has one, such as the row holding the text, and first() throws if none does.
        generateSequence(shown(activity, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    private companion object {
        /**
         * The default peer address. A test that needs two machines at once gives the second a
         * different one.
         */
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
