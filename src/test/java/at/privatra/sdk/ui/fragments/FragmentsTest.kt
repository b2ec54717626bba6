/*
 * Opens each public fragment in turn in one launched activity, replacing android.R.id.content each
 * time. Beforehand it registers a wallet and sets the context and card providers that some screens
 * read. Each factory is a lambda, so a fragment is created only when its turn comes; the settings
 * and tutorial models come from the token manager through sdk.answer. Names are collected only
 * after their gate passes and are compared in order with the full list.
 */
package at.privatra.sdk.ui.fragments

import android.os.Looper
import androidx.fragment.app.Fragment
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.loader.BCUiLoadingFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 14: each public fragment, made by its createInstance, opens in a host's activity. */
@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    @get:Rule
    val sdk = SdkRule()

    @Test
    fun eachPublicFragmentOpensFromItsCreateInstance() {
        sdk.registeredWallet("Main account")
        val manager = BCTokenManager.Instance.get()
        val activity = sdk.launch().get()
        // a host that embeds the SDK's screens without BCUiPrivatraFragment names its activity and its cards
        BCUiSdk.setContextProvider(object : BCUiContextProvider { override val activity = activity })
        // Reports no payable accounts, no current account, contract or barcode, and canPay false,
        // so every screen that reads the provider sees an empty host.
        BCUiSdk.setCardProvider(object : BCUiCardProvider {
            override val payableAccounts = listOf<BCUiPayableAccount>()
            override val canPay = false
            override val currentPayableAccount = null
            override val currentContractId = null
            override val currentBarcode = null
        })
        // Pairs of a name, used in the gate messages, and a factory; the list order is the order
        // of opening.
        val fragments: List<Pair<String, () -> Fragment>> = listOf(
            "payment" to { BCUiPaymentFragment.createInstance() },
            "card" to { BCUiCardFragment.createInstance() },
            "card container" to { CardContainerFragment.createInstance() },
            "bluebuy" to { BCUiBluebuyFragment.createInstance() },
            "scan" to { BCUiScanFragment.createInstance() },
            "web view" to { BCUiWebViewFragment.createInstance().apply { load("https://${sdk.server.hostAndPort()}/legal/terms/1") } },
            "VAS web view" to { BCUiVasWebViewFragment.createInstance(null, false) },
            "PIN" to { BCUiPinFragment.createInstance() },
            "legal" to { BCUiLegalFragment.createInstance() },
            "dialog" to { BCUiDialogFragment.createInstance(BCUiDialogModel(title = "A host's dialog")) },
            "settings" to { BCUiSettingsFragment.createInstance(sdk.answer<BCCardMenu> { manager.requestCardMenus(it) }) },
            "tutorial" to { BCUiTutorialFragment.createInstance(sdk.answer<BCTutorial> { manager.requestTutorial(it) }) },
            "loading" to { BCUiLoadingFragment.createInstance(BCUiLoadingIndicatorStyle.DARK) },
            "first run" to { BCUiPrivatraFragment.createInstance() },
        )
        val opened = fragments.map { (name, create) ->
            val fragment = create()
            // commitNow applies the replacement synchronously, so the previous fragment is gone
            // before the gate checks this one.
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
            // Passes only once the fragment is resumed and its view is attached and visible up the
            // hierarchy; a null view counts as not shown.
            sdk.idleUntil("$name opened", clock = true) { fragment.isResumed && fragment.view?.isShown == true }
            // Advancing the main looper one second runs the tasks this fragment posted with
            // delays, so errors in them show up before the next fragment replaces it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // shown a while, as a person sees it
            name
        }
        // Names come back only from iterations that got past their gate and idle, so equality in
        // order means all fourteen fragments were opened.
        assertEquals(fragments.map { it.first }, opened)
    }
}
