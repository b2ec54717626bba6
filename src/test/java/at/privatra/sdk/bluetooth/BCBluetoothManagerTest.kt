/*
 * Drives BCBluetoothManager and BCVendingMachine through Robolectric against a BleVendingMachine
 * peer and a VendingService added to a StandInServer started with port 0. Every test starts from a
 * freshly built manager singleton, with BLE reported as present, scan and connect permissions
 * granted, the adapter on, and the machine bluebuy-7 registered with the service. One recorder
 * object implements the manager, connection and product callbacks and writes each callback as a
 * text line into events, or the machine into found, so tests wait for and compare exact strings.
 * The await helper advances the main looper until the awaited line appears.
 */
package at.privatra.sdk.bluetooth

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE
import android.os.Looper
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BleVendingMachine
import standin.StandInServer
import standin.VendingService
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric provides the shadow package manager, permissions, Bluetooth adapter and main looper
 * that these tests set and advance by hand.
 */
@RunWith(RobolectricTestRunner::class)
class BCBluetoothManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the machines the server knows; setUp registers bluebuy-7 there with its two products
     * and prices.
     */
    private val vending = VendingService()
    /**
     * Copy-on-write lists allow callbacks to append while await reads on the test thread without
     * any locking.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val found = CopyOnWriteArrayList<BCVendingMachine>()
    private lateinit var server: StandInServer
    private lateinit var manager: BCBluetoothManager

    /**
     * One object implements all three callback interfaces, so manager and machine events land in a
     * single ordered log; a null exception prints as "null", which is why every successful event
     * line ends in null.
     */
    private val recorder = object : BCBluetoothManager.BCBluetoothManagerCallback,
        BCVendingMachine.BCVendingMachineConnectionCallback, BCVendingMachine.BCVendingMachineProductCallback {
        override fun didFindVendingMachine(vendingMachine: BCVendingMachine) {
            found += vendingMachine
        }
        // vendingMachines?.map prints "null" for a null list and "[]" for an empty one;
        // aScanWithoutKnownMachinesEndsWithAnEmptyList waits for the latter.
        override fun didFinishScanForVendingMachines(vendingMachines: List<BCVendingMachine>?, exception: Exception?) {
            events += "finished ${vendingMachines?.map { it.ssid }}"
        }
        // The permission array becomes a list so the line reads like "missing
        // [android.permission.BLUETOOTH_SCAN]", the form scanningNeedsBluetoothOnAndItsPermissions
        // compares against.
        override fun onBluetoothPermissionMissing(permissions: Array<String>) {
            events += "missing ${permissions.toList()}"
        }
        override fun didConnect(vendingMachine: BCVendingMachine?, exception: Exception?) {
            events += "connected ${exception?.message}"
        }
        override fun didDisconnect(vendingMachine: BCVendingMachine?, exception: Exception?) {
            events += "disconnected ${exception?.message}"
        }
        override fun didDropProduct(vendingMachine: BCVendingMachine, exception: Exception?) {
            events += "dropped ${exception?.message}"
        }
        override fun requestPayment(vendingMachine: BCVendingMachine, exception: Exception?) {
            // Amount, currency and merchant are read from the machine at the moment of the
            // request, giving lines such as "pay 220 EUR Snack Corner null" that tests wait on.
            events += "pay ${vendingMachine.amount} ${vendingMachine.currency} ${vendingMachine.merchant} ${exception?.message}"
        }
    }

    @Before
    fun setUp() {
        // Clears the private static instance field by reflection so Instance.init builds a new
        // manager for each test instead of returning the previous test's.
        BCBluetoothManager.Instance::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // BLE support, both runtime permissions and the enabled adapter form the baseline;
        // scanningNeedsBluetoothOnAndItsPermissions takes them away one at a time.
        shadowOf(app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Port 0 is passed to start; the manager learns where the server is only through
        // hostAndPort below.
        server = StandInServer.start(0).apply { add(vending) }
        // The server's hostAndPort goes in as the third argument, next to the STAGING environment.
        manager = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, server.hostAndPort())
        // The callback is set before any scan, so even the first found or missing-permission event
        // is recorded.
        manager.setCallback(recorder)
        // The names Water and Chips and the prices 150 and 220 exist only here, so seeing them
        // later shows the app read the server's record.
        vending.addMachine("bluebuy-7", "Snack Corner", linkedMapOf("Water" to 150, "Chips" to 220))
    }

    @After
    fun tearDown() = server.close()

    /** Runs the main looper (the 75 ms write pacing included, no longer timers) until the event arrives. */
    private fun await(event: String, done: () -> Boolean = { event in events }) {
        // Each round runs due tasks, then decides between skipping the clock ahead and briefly
        // sleeping.
        val looper = shadowOf(Looper.getMainLooper())
        // A 20 s wall-clock limit; on timeout check fails with the awaited event and the log
        // collected so far.
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $event in $events" }
            looper.idle()
            // Milliseconds until the next delayed main-looper task, measured on the looper's own
            // clock.
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            // A task 1 to 1000 ms ahead is reached by moving the clock exactly that far, so a 75
            // ms pacing delay costs no real time; anything further off, or already due, falls to a
            // 5 ms sleep so work on other threads, such as the server's, can progress.
            if (next in 1..1000) looper.idleFor(Duration.ofMillis(next)) else Thread.sleep(5)
        }
    }

    /**
     * Advertises the peer, scans, takes the first machine found, wires the recorder into it and
     * connects with BARCODE, returning only once "connected null" is logged.
     */
    private fun scanAndConnect(peer: BleVendingMachine): BCVendingMachine {
        peer.advertise()
        manager.startScanForVendingMachines()
        await("machine found") { found.isNotEmpty() }
        // found[0] exists because the await above returns only when the list is non-empty.
        return found[0].apply {
            // Both callbacks are set before connect so that connect, payment and drop events all
            // reach the log.
            setConnectionCallback(recorder)
            setProductCallback(recorder)
            connect(BARCODE)
            await("connected null")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the last chunks of the app's frame
        }
    }

    @Test
    fun serverMachineVendsAProductChosenInTheApp() {
        // The assertions read the arguments as slot, price and stock: a single vend takes stock(2)
        // from 1 to 0.
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(2, 220, 1)
        val machine = scanAndConnect(peer)
        // The prices must rebuild as amount * 100 + amountDecimal into the values 150 and 220
        // given to addMachine.
        assertEquals(listOf("Water 150", "Chips 220"), machine.products.map { "${it.name} ${it.amount * 100 + it.amountDecimal}" })

        // Choosing in the app leads to requestPayment; finalizePayment with the machine's token
        // and BARCODE then releases the product.
        machine.didSelectProduct(machine.products[1])
        await("pay 220 EUR Snack Corner null")
        machine.finalizePayment(machine.token, BARCODE)
        await("dropped null")
        assertEquals(0, peer.stock(2))
    }

    @Test
    fun serverMachineVendsAProductChosenOnItsKeypad() {
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(1, 150, 2)
        val machine = scanAndConnect(peer)

        // The selection comes from the machine here: press(1) alone leads to the pay event, with
        // no didSelectProduct call.
        peer.press(1)
        await("pay 150 EUR Snack Corner null")
        machine.finalizePayment(machine.token, BARCODE)
        await("dropped null")
        // Stock 2 minus one vend leaves 1.
        assertEquals(1, peer.stock(1))
    }

    @Test
    fun aFailedVendIsReported() {
        // Stock 0 in slot 1 makes the vend fail after the payment has been finalized.
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(1, 150, 0)
        val machine = scanAndConnect(peer)

        machine.didSelectProduct(machine.products[0])
        await("pay 150 EUR Snack Corner null")
        machine.finalizePayment(machine.token, BARCODE)
        // The failure arrives through didDropProduct, and its message is compared with the
        // resource string rather than fixed wording.
        await("dropped ${app.getString(R.string.privatra_sdk_bluetooth_error_vend_failure)}")
    }

    @Test
    fun cancellingAbortsTheSessionAndDisconnects() {
        val peer = BleVendingMachine(ADDRESS, "bluebuy-7", "Snack Corner").product(1, 150, 1)
        val machine = scanAndConnect(peer)
        machine.didSelectProduct(machine.products[0])
        await("pay 150 EUR Snack Corner null")

        // cancelPayment comes before disconnect; the peer must then record an abort and keep its
        // stock of 1.
        machine.cancelPayment()
        machine.disconnect()
        await("disconnected null")
        assertTrue(peer.wasAborted())
        assertEquals(1, peer.stock(1))
    }

    @Test
    fun bbMachineVendsAfterTheKeyExchangeAndReportsAnEmptySlot() {
        // A bb-prefixed name takes another path: per the assertions below, no product list is
        // fetched and amount and merchant are known only after the drop.
        val peer = BleVendingMachine(ADDRESS, "bbCorner-3", "Corner Shop").product(4, 120, 1)
        val machine = scanAndConnect(peer)
        // The bb prefix is dropped from the shown name.
        assertEquals("Corner-3", machine.name)
        assertNull(machine.products)

        // Only a press is needed; the drop follows without finalizePayment being called.
        peer.press(4)
        await("dropped null")
        // The peer's price 120 and the server's merchant Corner Shop are known once the drop is
        // logged.
        assertEquals(120, machine.amount)
        assertEquals("Corner Shop", machine.merchant)
        assertEquals(0, peer.stock(4))

        // Pressing slot 4 again, now at stock 0, reports online error code 1 through
        // didDropProduct.
        peer.press(4)
        await("dropped ${app.getString(R.string.privatra_sdk_bluetooth_online_error_code_1)}")
    }

    @Test
    fun aScanWithoutKnownMachinesEndsWithAnEmptyList() {
        // One peer has a bluebuy name that the server does not know, the other an unrelated name
        // and a different address; neither may count as a machine.
        BleVendingMachine(ADDRESS, "bluebuy-unknown", "Nobody").advertise()
        BleVendingMachine("00:11:22:33:44:66", "Headphones", "Nobody").advertise()
        manager.startScanForVendingMachines()
        // Ten seconds of looper time are advanced by hand so the scan can end, because await skips
        // tasks more than one second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        await("finished []")
        assertTrue(found.isEmpty())
    }

    @Test
    fun scanningNeedsBluetoothOnAndItsPermissions() {
        // The shadow scanner's registered callbacks show whether a scan actually started.
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        manager.startScanForVendingMachines()
        // With BLUETOOTH_SCAN denied, the only event is the missing line, and it names just that
        // permission.
        assertEquals(listOf("missing [$BLUETOOTH_SCAN]"), events)

        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // With the adapter off, only the absence of a scan callback is checked; no event is
        // expected.
        manager.startScanForVendingMachines()
        assertTrue(scanner.scanCallbacks.isEmpty())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, false)
        // hardwareSupportsBluetooth follows the BLE system feature set on the shadow package
        // manager.
        assertFalse(manager.hardwareSupportsBluetooth())
        manager.startScanForVendingMachines()
        assertTrue(scanner.scanCallbacks.isEmpty())

        shadowOf(app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, true)
        manager.startScanForVendingMachines()
        // With everything restored, exactly one scan callback exists, so the three refused calls
        // left none behind.
        assertEquals(1, scanner.scanCallbacks.size)
    }

    private companion object {
        /**
         * Shared by the peers of every test except the unrelated Headphones peer.
         */
        const val ADDRESS = "00:11:22:33:44:55"
        /**
         * Passed both to connect and to finalizePayment.
         */
        const val BARCODE = "9912345678901"
    }
}
