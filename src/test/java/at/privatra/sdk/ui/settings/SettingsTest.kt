package at.privatra.sdk.ui.settings

import android.media.ToneGenerator
import android.os.Vibrator
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import at.privatra.sdk.ui.firstrun.firstRun
import at.privatra.sdk.ui.injection.InjectionModules
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToneGenerator

/** The settings menu from the payment screen's header: the service's menus and the SDK's own items. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val sdk = SdkRule()

    /** Taps the card header's settings icon: the payment screen shows the header in a user-scan app, while this SDK's card
     *  repository names its app type merchant-scan (the card pager), which hides it. */
    private fun openSettings(activity: HostActivity) {
        activity.findViewById<View>(R.id.iconSettings).performClick()
        sdk.idleUntil("the settings") { sdk.shown(activity, "Reset app") != null }
    }

    /** Taps the row that shows this text. */
    private fun tap(activity: HostActivity, text: String) {
        sdk.idleUntil(text) { sdk.shown(activity, text) != null }
        generateSequence<View>(sdk.shown(activity, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** The URL the sheet's web view loads (it shows once the page has loaded), with the theme header it sends. */
    private fun loaded(activity: HostActivity): String {
        sdk.idleUntil("a page", clock = true) { sdk.sheetPage(activity) != null }
        assertEquals("light", shadowOf(sdk.sheetPage(activity)).lastAdditionalHttpHeaders["x-theme"])
        return shadowOf(sdk.sheetPage(activity)).lastLoadedUrl
    }

    @Test
    fun theServicesMenuLoadsUnderTheProgressDialogAndItsPagesAndTheLegalPageOpenInAWebSheet() {
        val (activity, cards) = sdk.unlockedWallet("Card 1")
        val progress = { activity.supportFragmentManager.findFragmentByTag("progress_dialog_fragment") }
        synchronized(sdk.payments) {
            // the service holds back its answer
            activity.findViewById<View>(R.id.iconSettings).performClick()
            sdk.idleUntil("the progress dialog") { (progress() as DialogFragment?)?.dialog?.isShowing == true }
        }
        sdk.idleUntil("the settings") { sdk.shown(activity, "Reset app") != null && progress() == null }
        tap(activity, "Limits")
        assertEquals("https://${sdk.server.hostAndPort()}/portal/${cards[0]}/limits", loaded(activity))
        sdk.views(activity).first { it.id == R.id.backButton && it.isShown }.performClick()
        tap(activity, "Terms of use")
        assertEquals(BCTokenManager.Instance.get().privacyUrl, loaded(activity))
    }

    @Test
    fun theSoundAndVibrationTogglesTakeEffectWhereTheAppPlaysAndVibrates() {
        val (activity) = sdk.unlockedWallet("Card 1")
        // the main VAS page's bridge asks for the feedback, as after a payment
        val bridge = shadowOf(sdk.views(activity).filterIsInstance<WebView>().single()).getJavascriptInterface("privatra") as VasWebViewJSBridge
        val vibrator = shadowOf(sdk.app.getSystemService(Vibrator::class.java))
        openSettings(activity)
        tap(activity, "Vibration")
        tap(activity, "Sound")
        bridge.native_bc_vibrate()
        bridge.native_bc_play_sound("YES")
        sdk.idleUntil("the bridge's calls") { true }
        assertEquals(0, vibrator.milliseconds)
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        tap(activity, "Vibration")
        tap(activity, "Sound")
        bridge.native_bc_vibrate()
        bridge.native_bc_play_sound("YES")
        sdk.idleUntil("the bridge's calls") { true }
        assertEquals(200, vibrator.milliseconds)
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().single().type())
    }

    @Test
    fun theBiometricsToggleIsOfferedWhereTheDeviceHasThemAndLikeChangePinAsksForThePinFirst() {
        Shadow.extract<ShadowBiometricManager>(sdk.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val (activity) = sdk.unlockedWallet("Card 1")
        openSettings(activity)
        // "Change PIN" opens the same PIN screen in its change mode (the change itself: PinTest)
        sdk.idleUntil("Change PIN") { sdk.shown(activity, "Change PIN") != null }
        tap(activity, "Biometric unlock")
        sdk.idleUntil("the PIN screen") { sdk.shown(activity, "Enter your PIN") != null && activity.findViewById<View>(R.id.button0).isShown }
        sdk.typePin(activity, "1234")
        sdk.idleUntil("biometrics on") { InjectionModules.koinApplication.koin.get<UserRepository>().useBiometrics }
    }

    @Test
    fun theLockedPinScreensMenuOpensItsPagesInAWebSheet() {
        sdk.registeredWallet("Card 1")
        BCTokenManager.Instance.get().lock()
        val activity = sdk.firstRun()
        sdk.idleUntil("the PIN screen's menu icon") { activity.findViewById<View>(R.id.settingsButton)?.isShown == true }
        activity.findViewById<View>(R.id.settingsButton).performClick()
        tap(activity, "Terms of use")
        assertEquals(BCTokenManager.Instance.get().privacyUrl, loaded(activity))
    }

    @Test
    fun resetAppWipesTheWalletAndStartsTheFirstRunAgain() {
        val (activity) = sdk.unlockedWallet("Card 1")
        openSettings(activity)
        tap(activity, "Reset app")
        sdk.idleUntil("the welcome page") { sdk.shown(activity, "Welcome") != null }
        assertEquals(BCSdkState.SDK_NEW, BCTokenManager.Instance.get().state)
    }

    @Test
    fun aSuspendedAccountIsDeletedOnceConfirmed() {
        val (activity, cards) = sdk.unlockedWallet("Card 1")
        sdk.payments.setCardState(cards[0], "SUSPENDED")
        // a closed sheet reloads the cards, with the card's new state
        openSettings(activity)
        sdk.views(activity).first { it.id == R.id.closeButton && it.isShown }.performClick()
        sdk.idleUntil("the suspended notice") { sdk.click(activity, "Delete account") }
        sdk.idleUntil("the confirmation") { sdk.click(activity, "Delete") }
        // the app's copy goes once the service has deleted it
        sdk.idleUntil("the account deleted") { BCTokenManager.Instance.get().getCards(null).isEmpty() }
    }
}
