package at.privatra.sdk.ui

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCLegalRepository
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.injection.InjectionModules
import org.junit.rules.ExternalResource
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.instance.SingleInstanceFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.PaymentService
import standin.StandInServer
import standin.VendingService

/** A host app's activity for the SDK's fragments. */
class HostActivity : AppCompatActivity()

/**
 * A fresh install of the SDK in its host for each test: the stand-ins started, and BCUiSdk initialized
 * as a host app does, in STAGING with the endpoint override pointing at the stand-in server.
 */
class SdkRule(
    private val configure: (endpoint: String) -> BCUiConfig = { BCUiConfig(BCUiEnvironment.STAGING, stagingEndpoint = it) }
) : ExternalResource() {
    val app: Application = RuntimeEnvironment.getApplication()
    val vending = VendingService()
    lateinit var server: StandInServer
    lateinit var payments: PaymentService

    @OptIn(KoinInternalApi::class)
    override fun before() {
        // the SDK's singletons live as long as Robolectric's class loader, across tests
        listOf(BCTokenManager.Instance::class.java to "instance", Class.forName("at.privatra.sdk.token.BCTokenSharedPreferencesManager") to "instance",
            Lib__Foreground::class.java to "instance", BCLegalRepository::class.java to "sharedInstance",
            BCBluetoothManager.Instance::class.java to "instance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        InjectionModules.koinApplication.koin.instanceRegistry.instances.values.forEach { (it as? SingleInstanceFactory<*>)?.dropAll() }
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(0)
        payments = PaymentService(server)
        server.add(payments)
        server.add(vending)
        BCUiSdk.initialize(app, configure(server.hostAndPort()))
    }

    override fun after() = server.close()

    /** Runs the main looper, letting the SDK's own threads work, until the condition holds. */
    fun idleUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
