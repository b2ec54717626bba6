package at.privatra.sdk.ui.firstrun

import androidx.appcompat.app.AppCompatDelegate
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCLegalRepository
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Job 1: BCUiSdk.initialize, as the host app's Application calls it (SdkRule does, in STAGING at the stand-in). */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @get:Rule
    val sdk = SdkRule()
    private val manager get() = BCTokenManager.Instance.get()

    @Test
    fun initializeSetsUpTheSdkInTheHostsEnvironment() {
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        // the SDK's own legal terms, from the payment service's host for STAGING
        sdk.idleUntil("the legal terms") { manager.legal != null }
        assertTrue(manager.legal!!.termsAndConditionsUrl.startsWith("https://${sdk.server.hostAndPort()}/"))
        BCBluetoothManager.Instance.get()
        assertEquals(Locale.getDefault(), LocaleProvider.locales.first())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aHostsLegalProviderAndDarkModeAreTakenAsGiven() {
        val hostTerms = BCLegal(7, "https://host.example/terms", "https://host.example/privacy")
        val legalProvider = object : BCCustomLegalProvider {
            override val legalUrl = "https://${sdk.server.hostAndPort()}/v1/legal"
            override fun mapLegalUrlResponse(body: String?) = hostTerms
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        BCLegalRepository::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        BCUiSdk.initialize(sdk.app, SdkRule.hostApp(sdk.server.hostAndPort()).copy(appSupportsDarkMode = true), legalProvider)

        sdk.idleUntil("the host's legal terms") { manager.legal == hostTerms }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
