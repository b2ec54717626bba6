/*
 * Registers host providers on BCUiSdk before the screens open and checks that their output
 * appears. On the payment screen that is a custom text, a header layout and a loading fragment.
 * The Bluebuy error shows an extended text only after the service enables extended texts, and the
 * notification shows the host's icon and color. The config skips the legal page. fragments walks
 * the whole fragment tree, so a loading fragment nested at any depth is found.
 */
package at.privatra.sdk.ui.host

import android.app.AlarmManager
import android.app.NotificationManager
import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.provider.BCUICustomTextItem
import at.privatra.sdk.ui.features.provider.BCUIExtendedCustomTextItem
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.firstrun.host
import at.privatra.sdk.ui.firstrun.texts
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: the host's texts, images, layouts and loading view, in the SDK's screens. */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule
    val sdk = SdkRule { SdkRule.hostApp(it).copy(enableLegalPage = false) }
    private val manager get() = BCTokenManager.Instance.get()

    /** A host's loading view. */
    class HostLoading : Fragment()

    /**
     * Depth-first: each fragment is followed by every fragment of its child manager, recursively,
     * so the result lists all fragments under fm.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    @Test
    fun thePaymentScreenShowsTheHostsTextHeaderAndLoadingView() {
        // Answers only bcui_barcodeview_showBarcode and returns null for every other item.
        BCUiSdk.setCustomTextProvider(BCUiCustomTextProvider { item, _ ->
            if (item == BCUICustomTextItem.bcui_barcodeview_showBarcode) "Tap for the number" else null
        })
        BCUiSdk.setCustomLayoutProvider(object : BCUiCustomLayoutProvider {
            // A framework layout whose TextView has the id android.R.id.text1, which the assertion
            // looks up inside customHeaderContainer.
            override val customHeader = android.R.layout.simple_list_item_1
            override val customFooter = null
        })
        // Creates a new HostLoading on each call of the provider.
        BCUiSdk.setLoadingViewProvider(BCUiLoadingViewProvider { HostLoading() })
        // Only the first component, the activity, is used.
        val (activity) = sdk.unlockedWallet("Main account")
        assertTrue("Tap for the number" in sdk.texts(activity))
        assertTrue(activity.findViewById<View>(R.id.customHeaderContainer).findViewById<View>(android.R.id.text1).isShown)
        assertTrue(fragments(activity.supportFragmentManager).any { it is HostLoading })
    }

    @Test
    fun extendedTextsComeFromTheHostOnlyWhereTheServiceEnablesThem() {
        BCUiSdk.setExtendedCustomTextProvider(BCUiExtendedCustomTextProvider { item, _ ->
            if (item == BCUIExtendedCustomTextItem.bcui_blueBuy_error_noPayableAccounts_title) "No card for machines" else null
        })
        // Empty card provider, so the Bluebuy screen has no payable account and shows its error.
        BCUiSdk.setCardProvider(object : BCUiCardProvider {
            override val payableAccounts = listOf<BCUiPayableAccount>()
            override val canPay = false
            override val currentPayableAccount = null
            override val currentContractId = null
            override val currentBarcode = null
        })
        sdk.registeredWallet("Main account")
        // Runs twice. It syncs the cards through getCards, opens a fresh Bluebuy fragment through
        // sdk.host, and returns the texts once Close shows.
        fun vendingTexts(): List<String> {
            var synced: Any? = null
            manager.getCards(object : BCTokenManager.BCTokenResultCallback<List<BCCard>> {
                override fun onResult(result: List<BCCard>) { synced = result }
                override fun onError(e: BCTokenException) { synced = e }
            })
            // Both callbacks set synced, so this gate passes on a result and on an error alike.
            sdk.idleUntil("the cards synced") { synced != null }
            val activity = sdk.host(BCUiBluebuyFragment.createInstance())
            sdk.idleUntil("the error") { "Close" in sdk.texts(activity) }
            return sdk.texts(activity)
        }
        // Before the service enables extended texts, the SDK's own title shows even though the
        // provider is already set.
        assertTrue("No account to pay with" in vendingTexts())
        sdk.payments.enableExtendedCustomTexts(true)
        assertTrue("No card for machines" in vendingTexts())
    }

    @Test
    fun thePaymentNotificationShowsTheHostsIcon() {
        BCUiSdk.setCustomImageProvider(object : BCUiCustomImageProvider {
            override fun getNotificationIcon() = android.R.drawable.ic_dialog_info
            override fun getNotificationIconBackgroundColor() = Color.BLUE
        })
        // Schedules the success notification with merchant and amount strings; it is posted from
        // an alarm, not at once.
        InjectionModules.koinApplication.koin.get<NotificationService>().schedulePaymentSuccess(sdk.app, "Snack Corner", "1.50 EUR")
        // Sends the next scheduled alarm's PendingIntent directly, which triggers the notification
        // without waiting for the alarm to go off.
        shadowOf(sdk.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        sdk.idleUntil("the notification") { shadowOf(sdk.app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val notification = shadowOf(sdk.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Icon resource and color are compared as one list, so a failure shows both.
        assertEquals(listOf(android.R.drawable.ic_dialog_info, Color.BLUE), listOf(notification.smallIcon.resId, notification.color))
    }
}
