package at.privatra.sdk.ui

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCLegalRepository
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import at.privatra.sdk.ui.utils.strings.BCCustomStringUtil
import org.junit.rules.ExternalResource
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.instance.SingleInstanceFactory
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.PaymentService
import standin.StandInServer
import standin.VendingService
import java.time.Duration

/** A host app's activity for the SDK's fragments. */
class HostActivity : AppCompatActivity()

/**
 * A fresh install of the SDK in its host for each test: the stand-ins started, and BCUiSdk initialized
 * as a host app does, in STAGING with the endpoint override pointing at the stand-in server.
 */
class SdkRule(private val configure: (endpoint: String) -> BCUiConfig = ::hostApp) : ExternalResource() {
    companion object {
        /** A host app's whole configuration: its host and URL scheme, which the payment screen's web views need. */
        fun hostApp(endpoint: String) = BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "host.example", appScheme = "hostapp", stagingEndpoint = endpoint)
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val vending = VendingService()
    lateinit var server: StandInServer
    lateinit var payments: PaymentService

    @OptIn(KoinInternalApi::class)
    override fun before() {
        // the SDK's singletons live as long as Robolectric's class loader, across tests
        listOf(BCTokenManager.Instance::class.java to "instance", Class.forName("at.privatra.sdk.token.BCTokenSharedPreferencesManager") to "instance",
            Lib__Foreground::class.java to "instance", BCLegalRepository::class.java to "sharedInstance",
            BCBluetoothManager.Instance::class.java to "instance", AppInitializer::class.java to "sInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        // the process starts: its lifecycle (a singleton, left as the last test's activities had it) not yet started, Android
        // creates the manifest's providers, androidx.startup's among them, which attaches it to this application
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ProcessLifecycleOwner.get(), value)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        InjectionModules.koinApplication.koin.instanceRegistry.instances.values.forEach { (it as? SingleInstanceFactory<*>)?.dropAll() }
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(0)
        payments = PaymentService(server)
        server.add(payments)
        server.add(vending)
        BCUiSdk.initialize(app, configure(server.hostAndPort()))
        // BCCustomStringUtil holds the ProviderRepository that it first resolved, for the process: this test's
        BCCustomStringUtil::class.java.getDeclaredField("providerRepository\$delegate").apply { isAccessible = true }.get(null).let {
            it.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(it, InjectionModules.koinApplication.koin.get<ProviderRepository>())
        }
    }

    private val hosts = mutableListOf<ActivityController<HostActivity>>()

    /** A started host activity, destroyed after the test (a live one would be recreated by a later test's night-mode change). */
    fun launch(): ActivityController<HostActivity> = Robolectric.buildActivity(HostActivity::class.java).setup().also { hosts += it }

    override fun after() {
        hosts.forEach { it.close() }
        server.close()
    }

    /**
     * A wallet registered (and so unlocked) with the PIN through the SDK's token manager, its legal terms accepted (as
     * the first run leaves them), holding an active card of each name; their ids.
     */
    fun registeredWallet(vararg cards: String, pin: String = "1234"): List<String> {
        val manager = BCTokenManager.Instance.get()
        var registered: Any? = null
        manager.setupPin(pin.toByteArray(), "host.example", false, object : BCTokenManager.BCTokenResultCallback<Boolean> {
            override fun onResult(result: Boolean) { registered = result }
            override fun onError(e: BCTokenException) { registered = e }
        })
        idleUntil("the wallet registered") { registered != null }
        check(registered == true) { "not registered: $registered" }
        var legal: Any? = null
        manager.syncLegal(object : BCTokenManager.BCTokenResultCallback<BCLegal> {
            override fun onResult(result: BCLegal) { legal = result }
            override fun onError(e: BCTokenException) { legal = e }
        })
        idleUntil("the legal terms") { legal != null }
        manager.acceptLegalTerms()
        return cards.map { payments.addCard(payments.wallets().single(), it) }
    }

    /**
     * A returning user on the payment screen: a registered wallet holding cards of these names, locked; the root flow
     * in a host activity, the PIN typed on its pad, the tutorial skipped. The activity and the card ids, once the first
     * card's barcode shows.
     */
    fun unlockedWallet(vararg cards: String, pin: String = "1234"): Pair<HostActivity, List<String>> {
        val ids = registeredWallet(*cards, pin = pin)
        BCTokenManager.Instance.get().lock()
        val activity = launch().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        typePin(activity, pin)
        skipTutorial(activity)
        idleUntil("the barcode") { activity.findViewById<BarcodeView>(R.id.barcodeView)?.viewModel != null }
        return activity to ids
    }

    /** The token manager's answer to the call, once it comes; its error is thrown. */
    fun <T> answer(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T {
        var result: Result<T>? = null
        call(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(value: T) { result = Result.success(value) }
            override fun onError(e: BCTokenException) { result = Result.failure(e) }
        })
        idleUntil("the token manager's answer") { result != null }
        return result!!.getOrThrow()
    }

    /** Types the PIN on the PIN screen's number pad, once it shows. */
    fun typePin(activity: HostActivity, pin: String) {
        val digits = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
            R.id.button7, R.id.button8, R.id.button9)
        idleUntil("the PIN pad") { activity.findViewById<View>(R.id.button0)?.isShown == true }
        pin.forEach { activity.findViewById<View>(digits[it - '0']).performClick() }
    }

    /** Skips the tutorial that follows a PIN, where it shows: its fetch may take too long and lead to the payment screen. */
    fun skipTutorial(activity: HostActivity) = idleUntil("the tutorial") { click(activity, "Skip") || payment(activity)?.isResumed == true }

    /** The payment screen in the first-run flow's container, or null. */
    fun payment(activity: HostActivity): BCUiPaymentFragment? =
        activity.supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.primaryNavigationFragment as? BCUiPaymentFragment

    /** Clicks the shown view with this text in the activity or its dialogs, if there is one. */
    fun click(activity: FragmentActivity, text: String): Boolean = shown(activity, text)?.performClick() == true

    /** The shown view with this text in the activity or its dialogs, or null. */
    fun shown(activity: FragmentActivity, text: String): TextView? =
        views(activity).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } as TextView?

    /** The views in the activity and its dialogs. */
    fun views(activity: FragmentActivity): List<View> = windows(activity.supportFragmentManager).plus(activity.window.decorView).flatMap(::views)

    /** The web view in a sheet (a dialog) that has loaded a page, or null. */
    fun sheetPage(activity: FragmentActivity): WebView? =
        views(activity).filterIsInstance<WebView>().lastOrNull { it.rootView != activity.window.decorView && shadowOf(it).lastLoadedUrl != null }

    private fun windows(fragments: FragmentManager): List<View> =
        fragments.fragments.flatMap { listOfNotNull((it as? DialogFragment)?.dialog?.window?.decorView) + windows(it.childFragmentManager) }

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    /**
     * Runs the main looper, letting the SDK's own threads work, until the condition holds; with clock, the looper's
     * clock also runs on to the tasks due within a second (e.g. the Bluetooth write pacing), no longer timers.
     */
    fun idleUntil(what: String, seconds: Int = 20, clock: Boolean = false, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val looper = shadowOf(Looper.getMainLooper())
            looper.idle()
            if (condition()) return
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            if (clock && next in 1..1000) looper.idleFor(Duration.ofMillis(next))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
