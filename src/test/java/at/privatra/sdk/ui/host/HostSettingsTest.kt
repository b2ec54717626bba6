/*
 * Checks three host settings on BCUiSdk: the SDK host the wallet registers for, the app-handled
 * PIN mode, and the sound and vibration switches. The rule's config turns off the welcome and
 * legal pages, so the first run opens on the PIN setup. The first test shows that a refused
 * registration keeps the state at SDK_NEW and that a later setSdkHost lets the same flow finish.
 * The second follows the host's broadcast path instead of the PIN screen, and the third calls
 * DeviceService directly and reads Robolectric's shadows.
 */
package at.privatra.sdk.ui.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.ToneGenerator
import android.os.Vibrator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.firstrun.choosePin
import at.privatra.sdk.ui.firstrun.firstRun
import at.privatra.sdk.ui.firstrun.screen
import at.privatra.sdk.ui.firstrun.tap
import at.privatra.sdk.ui.firstrun.texts
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Job 2: the host's BCUiSdk setters, where the SDK reads them. */
@RunWith(RobolectricTestRunner::class)
class HostSettingsTest {
    @get:Rule
    val sdk = SdkRule { SdkRule.hostApp(it).copy(enableWelcomePage = false, enableLegalPage = false) }
    private val manager get() = BCTokenManager.Instance.get()

    @Test
    fun theWalletRegistersForTheSdkHostThatTheHostSets() {
        // Sets host.app as the SDK host the payment service verifies registrations against.
        sdk.payments.verifySdkHosts("host.app")
        val activity = sdk.firstRun()
        sdk.idleUntil("the PIN setup") { activity.screen is BCUiPinFragment }
        sdk.choosePin(activity, "1234")
        sdk.tap(activity, "Skip")
        // the service refuses the config's host.example
        sdk.tap(activity, "Close")
        // The flow is back on the PIN setup and the manager is still SDK_NEW, so the PIN is chosen
        // again from the start.
        sdk.idleUntil("the PIN setup again") { "Choose your PIN" in sdk.texts(activity) }
        assertEquals(BCSdkState.SDK_NEW, manager.state)

        // Set while the PIN setup is still shown, so the next registration from the same flow
        // carries host.app.
        BCUiSdk.setSdkHost("host.app")
        sdk.choosePin(activity, "1234")
        sdk.tap(activity, "Skip")
        sdk.idleUntil("the tutorial") { activity.screen is BCUiTutorialFragment }
        assertTrue("Your wallet for host.app is set up." in sdk.texts(activity))
    }

    @Test
    fun inTheAppHandledPinModeTheHostIsAskedToAuthenticateAndTheFlowGoesOnOnceItHas() {
        sdk.registeredWallet("Main account")
        // Locked first, so the first run needs authentication.
        manager.lock()
        val asked = mutableListOf<Any?>()
        // Collects the serializable extra of every local broadcast with the PIN event's action.
        // The receiver is registered before firstRun so that the first event is not missed.
        LocalBroadcastManager.getInstance(sdk.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                asked += intent.getSerializableExtra(BCUiPinViewEvent.getActionName())
            }
        }, IntentFilter(BCUiPinViewEvent.getActionName()))
        BCUiSdk.setPinHandlingMode(BCUiPinHandlingMode.PINVERIFIEDBYAPP)
        val locked = sdk.firstRun()
        sdk.idleUntil("the host asked") { BCUIPinViewEventOnNeedsAuthentication in asked }
        // In PINVERIFIEDBYAPP mode the flow asks the host through the broadcast instead of showing
        // its own PIN screen.
        assertFalse(locked.screen is BCUiPinFragment)

        var unlocked: Any? = null
        // Takes the host's part by unlocking the manager with the PIN bytes and recording either
        // the Boolean or the exception. The gate below passes only on true.
        manager.unlockWithPin("1234".toByteArray(), false, object : BCTokenManager.BCTokenResultCallback<Boolean> {
            override fun onResult(result: Boolean) { unlocked = result }
            override fun onError(e: BCTokenException) { unlocked = e }
        })
        sdk.idleUntil("the host's unlock") { unlocked == true }
        // A second first run, started after the unlock, goes past the PIN to the tutorial and then
        // the payment screen.
        val activity = sdk.firstRun()
        sdk.skipTutorial(activity)
        sdk.idleUntil("the payment screen", clock = true) { activity.screen is BCUiPaymentFragment }
    }

    @Test
    fun paymentSoundAndVibrationFollowTheHostsSettings() {
        // The SDK's own DeviceService from its Koin application, called directly below without any
        // screen.
        val device = InjectionModules.koinApplication.koin.get<DeviceService>()
        val vibrator = shadowOf(sdk.app.getSystemService(Vibrator::class.java))
        BCUiSdk.setPlaySound(false)
        BCUiSdk.setVibrate(false)
        device.playSound("YES")
        device.vibrate()
        // With both switches off, the tone shadow records nothing and the vibrator is idle.
        assertEquals(listOf<Any>(), ShadowToneGenerator.getPlayedTones())
        assertFalse(vibrator.isVibrating)

        BCUiSdk.setPlaySound(true)
        BCUiSdk.setVibrate(true)
        device.playSound("YES")
        device.vibrate()
        // single() also confirms that the earlier, disabled call played no tone: exactly one
        // TONE_PROP_ACK is recorded over both calls.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().single().type())
        assertTrue(vibrator.isVibrating)
    }
}
