/*
 * Runs the first-run flow's PIN screen in a host activity, with the welcome and legal pages off so
 * the flow opens on it. restart either registers a wallet and locks it, or with wallet false keeps
 * the token manager's current state. It then launches the host and adds the flow's fragment. The
 * tests type digits through the shared first-run helpers and watch the screen's title and the
 * token manager's state. toPayment skips the tutorial that follows a successful PIN and waits for
 * the payment screen. Tests that restart midway rely on the token manager keeping its state across
 * launches.
 */
package at.privatra.sdk.ui.pin

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.firstrun.choosePin
import at.privatra.sdk.ui.firstrun.enter
import at.privatra.sdk.ui.firstrun.screen
import at.privatra.sdk.ui.firstrun.tap
import at.privatra.sdk.ui.firstrun.texts
import at.privatra.sdk.ui.injection.InjectionModules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Job 4: the PIN screen of the first-run flow, for a wallet registered with the PIN 1234. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    @get:Rule
    val sdk = SdkRule { SdkRule.hostApp(it).copy(enableWelcomePage = false, enableLegalPage = false) }
    /**
     * This is a getter, so each use calls BCTokenManager.Instance.get() again.
     */
    private val manager get() = BCTokenManager.Instance.get()
    /**
     * restart sets this, and each later restart replaces it with a new launch.
     */
    private lateinit var host: ActivityController<HostActivity>
    /**
     * This is a getter, so it always follows the latest host.
     */
    private val activity get() = host.get()

    /** The host app started again: the flow, on the PIN screen. */
    private fun restart(wallet: Boolean = true) {
        // The lock makes the flow ask for the PIN to unlock, rather than to set one up.
        if (wallet) sdk.registeredWallet("Main account").also { manager.lock() }
        host = sdk.launch()
        // commitNow adds the fragment synchronously, so the wait below starts with it in place.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commitNow()
        sdk.idleUntil("the PIN screen") { activity.screen is BCUiPinFragment }
    }

    /**
     * The first text on screen is taken as the PIN screen's title.
     */
    private fun title() = sdk.texts(activity).first()

    private fun toPayment() {
        sdk.idleUntil("the tutorial") { activity.screen is BCUiTutorialFragment }
        sdk.tap(activity, "Skip")
        sdk.idleUntil("the payment screen", clock = true) { activity.screen is BCUiPaymentFragment }
    }

    @Test
    fun aRepeatedPinThatDiffersIsRefusedAndTheSetupStartsOver() {
        restart(wallet = false)
        // A first PIN moves on to its repeat. A different repeat is refused, and the setup returns
        // to its first step with the state still SDK_NEW.
        sdk.enter(activity, "1234")
        sdk.idleUntil("the PIN repeated") { title() == "Repeat your PIN" }
        sdk.enter(activity, "5678")
        sdk.idleUntil("refused") { title() == "The PIN does not match. Try again." }
        sdk.idleUntil("the setup again") { title() == "Choose your PIN" }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        sdk.choosePin(activity, "5678")
        sdk.tap(activity, "Skip") // biometrics
        toPayment()
    }

    @Test
    fun aWrongPinIsRefusedAndCountedAndTheRightOneUnlocks() {
        restart()
        assertEquals("Enter your PIN", title())
        // the pad keeps 0 under 8, with the Delete key hidden and shown
        val centre = { id: Int -> activity.findViewById<View>(id).run { left + width / 2 } }
        sdk.enter(activity, "0")
        // The wait also holds until the 0 key has no layout pending, so its left and width are
        // current.
        sdk.idleUntil("the Delete key shown") { activity.findViewById<View>(R.id.buttonClear).isShown && !activity.findViewById<View>(R.id.button0).isLayoutRequested }
        assertEquals(centre(R.id.button8), centre(R.id.button0))
        activity.findViewById<View>(R.id.buttonClear).performClick()
        sdk.idleUntil("the Delete key hidden") { !activity.findViewById<View>(R.id.buttonClear).isShown && !activity.findViewById<View>(R.id.button0).isLayoutRequested }
        assertEquals(centre(R.id.button8), centre(R.id.button0))
        sdk.enter(activity, "0000")
        sdk.idleUntil("refused") { title() == "Wrong PIN. Try again." }
        // One wrong PIN counts one failed unlock, and the right PIN below resets the count to 0.
        assertEquals(1, manager.numOfFailedUnlocks)
        assertFalse(manager.isUnlocked)

        sdk.enter(activity, "1234")
        toPayment()
        assertTrue(manager.isUnlocked)
        assertEquals(0, manager.numOfFailedUnlocks)
    }

    @Test
    fun theLastWrongPinWipesTheWalletAndTheFirstRunStartsOver() {
        restart()
        // These are the titles after wrong PINs one to four. Index 0 to 3 in the loop expects
        // numOfFailedUnlocks 1 to 4, and the fifth wrong PIN below wipes the wallet.
        val titles = listOf("Wrong PIN. Try again.", "Wrong PIN. Try again.", "Wrong PIN. Two tries left.", "Wrong PIN. This is your last try.")
        titles.forEachIndexed { attempt, shown ->
            sdk.enter(activity, "0000")
            // Each attempt waits for both the counter and that attempt's title.
            sdk.idleUntil(shown) { manager.numOfFailedUnlocks == attempt + 1 && title() == shown }
        }
        sdk.enter(activity, "0000")
        // The fifth wrong entry returns the SDK to SDK_NEW, and the flow then starts a new PIN
        // setup.
        sdk.idleUntil("the wallet wiped") { manager.state == BCSdkState.SDK_NEW }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        sdk.idleUntil("the PIN setup of a new wallet", clock = true) { title() == "Choose your PIN" }
    }

    @Test
    fun thePinIsChangedAfterTheOldOneIsVerified() {
        restart()
        sdk.enter(activity, "1234")
        toPayment()
        // what the settings menu's "Change PIN" posts
        InjectionModules.koinApplication.koin.get<NotificationRepository>().post(BCUiPaymentViewEventOnOpenPinView(changePin = true))
        sdk.idleUntil("the PIN screen") { activity.screen is BCUiPinFragment && title() == "Enter your PIN" }
        sdk.enter(activity, "1234")
        // The new PIN's setup starts only after the old PIN is accepted.
        sdk.idleUntil("the new PIN's setup") { title() == "Choose your PIN" }
        sdk.choosePin(activity, "5678")
        sdk.tap(activity, "Close")
        sdk.idleUntil("back on the payment screen", clock = true) { activity.screen is BCUiPaymentFragment }

        // Locking and restarting without registering keeps the changed wallet, so 1234 is then
        // refused and 5678 unlocks.
        manager.lock()
        restart(wallet = false)
        sdk.enter(activity, "1234")
        sdk.idleUntil("the old PIN refused") { title() == "Wrong PIN. Try again." }
        sdk.enter(activity, "5678")
        toPayment()
    }

    @Test
    fun goingToTheBackgroundLocksTheWalletAndBackThePinScreenOffersTheLockedMenu() {
        restart()
        sdk.enter(activity, "1234")
        toPayment()
        // another screen of the same class opening over it keeps the app in the foreground
        val next = sdk.launch()
        host.pause().stop()
        assertTrue(manager.isUnlocked)
        // The wallet locks only once the last HostActivity stops.
        next.pause().stop()
        sdk.idleUntil("locked") { !manager.isUnlocked }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process goes to the background 700 ms later
        host.start().resume()
        // what the card's reload posts once its barcode has expired
        InjectionModules.koinApplication.koin.get<NotificationRepository>().post(BCUiPaymentViewEventOnOpenPinView())
        // The locked PIN screen shows its settings button.
        sdk.idleUntil("the PIN screen with its menu") { activity.screen is BCUiPinFragment && activity.findViewById<View>(R.id.settingsButton).isShown }
    }

    @Test
    fun biometricsAreOfferedAtSetupWhereTheDeviceReportsThemAndAtUnlockUnlessTheHostTurnsThemOff() {
        restart(wallet = false)
        assertEquals("Choose your PIN", title())
        sdk.choosePin(activity, "1234")
        // Choosing biometrics at setup turns fingerprint unlock on, as the assertion after the
        // payment screen checks.
        sdk.tap(activity, "Use biometrics")
        toPayment()
        assertTrue(manager.isFingerprintActive)

        manager.lock()
        restart(wallet = false)
        // With fingerprint active, the unlock screen offers "Touch". After
        // setUseBiometrics(false), the next start hides it.
        assertTrue("Touch" in sdk.texts(activity))

        BCUiSdk.setUseBiometrics(false)
        restart(wallet = false)
        assertFalse("Touch" in sdk.texts(activity))
    }

    @Test
    fun withoutBiometricsOnTheDeviceThePinIsSetUpAlone() {
        // The biometric manager shadow reports that it cannot authenticate, so the flow goes from
        // the chosen PIN straight to the tutorial, with no biometrics step.
        Shadow.extract<ShadowBiometricManager>(sdk.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        restart(wallet = false)
        sdk.choosePin(activity, "1234")
        toPayment()
        assertEquals(BCSdkState.SDK_REGISTERED, manager.state)
        assertFalse(manager.isFingerprintActive)
    }
}
