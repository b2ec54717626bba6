package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.startup.InitializationProvider
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import standin.AndroidKeyStoreStandIn
import standin.PaymentService
import standin.StandInServer
import java.io.File
import java.time.Duration

/**
 * The README's start command: the example host app under Robolectric with the stand-ins (the payment service
 * at the endpoint that the example's manifest names, the keystore), walked through the
 * SDK's first-run flow to the payment screen as a person taps it. Each screen reached goes to target/example:
 * a line of screens.log (what it shows) and a PNG drawn with Robolectric's native graphics. `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ExampleRun {
    private lateinit var server: StandInServer
    private lateinit var payments: PaymentService

    /** The stand-ins come up first, then the app's process. */
    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(8443)
        payments = PaymentService(server)
        server.add(payments)
        // the process starts: Android creates the manifest's providers, androidx.startup's among them (the process lifecycle)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun stop() = server.close()

    private val out = File("target/example").apply { deleteRecursively(); mkdirs() }
    private lateinit var activity: ExampleActivity
    private var screens = 0

    @Test
    fun firstRun() {
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        screen("welcome") { primary() is BCUiWelcomeFragment }
        tap("Get started")
        screen("legal terms") { primary() is BCUiLegalFragment }
        tap("Accept")
        screen("PIN setup") { primary() is BCUiPinFragment }
        "1234".forEach { tap("$it") }
        screen("PIN repeated") { "Repeat your PIN" in texts() && "Delete" !in texts() }
        "1234".forEach { tap("$it") }
        screen("biometrics offered") { "Use biometrics" in texts() }
        tap("Skip")
        screen("tutorial") { primary() is BCUiTutorialFragment }
        val card = payments.addCard(payments.wallets().single(), "Example card")
        note("the service adds $card to the wallet (merchant side)")
        tap("Next")
        screen("tutorial, page 2") { "Add a card" in texts() }
        tap("Skip")
        screen("payment") { primary() is BCUiPaymentFragment && activity.findViewById<ImageView>(R.id.barcode)?.drawable != null }
        activity.findViewById<View>(R.id.barcodeView).performClick()
        screen("payment, the code's number") { activity.findViewById<View>(R.id.barcodeText).isShown }
    }

    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun primary(): Fragment? = activity.supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.primaryNavigationFragment

    /** The activity's window, then the dialogs' windows over it. */
    private fun windows(): List<View> = listOf(activity.window.decorView) +
        fragments(activity.supportFragmentManager).mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }

    private fun texts(view: View? = null): List<String> = when {
        view == null -> windows().flatMap { texts(it) }
        !view.isShown -> listOf()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun tap(text: String) {
        until("\"$text\" on screen") { windows().any { find(it, text) != null } }
        windows().firstNotNullOf { find(it, text) }.performClick()
    }

    /** Runs the main looper, its clock running on to the tasks due within a second, while the SDK's threads work. */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${texts()}" }
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            if (next in 1..1000) looper.idleFor(Duration.ofMillis(next))
            Thread.sleep(20)
        }
    }

    private fun note(line: String) {
        println(line)
        File(out, "screens.log").appendText("$line\n")
    }

    /** Waits for the screen, then logs what it shows and draws it, the dialogs over it, to a PNG. */
    private fun screen(name: String, shown: () -> Boolean) {
        until(name, shown)
        repeat(10) { until("a frame") { true }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val file = "%02d-%s.png".format(++screens, name.replace(Regex("\\W+"), "-"))
        note("$screens. $name (${primary()?.javaClass?.simpleName}, $file): ${texts().joinToString(" | ")}")
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach {
            canvas.save()
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        File(out, file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
