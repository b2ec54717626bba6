/*
 * post hands each event to the in-process subscribers first. Only after that, and only for ALL
 * events, does it pass the event to LocalBroadcastManager, which delivers within the app's own
 * process. The relay keeps no history: a stream sees only events posted after it subscribes, and
 * an event with no subscriber for its type is lost to the SDK's own listeners. Each getter returns
 * a filtered view of that single relay, not a separate channel.
 */
package at.privatra.sdk.ui.business.notification

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.presentation.viewservices.dialog.DialogEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent

import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.core.Observable

/**
 * One relay carries every event; each stream picks its own type. Events of type ALL are also
 * broadcast to the host app, with the action name as intent action and extra key.
 */
internal class NotificationRepositoryImpl(private val context: Context) : NotificationRepository {

    /**
     * Serialized so that post may be called from several threads at once. A relay never
     * terminates, so the getters' streams neither complete nor fail.
     */
    private val events = PublishRelay.create<BCUiEvent>().toSerialized()

    override fun post(event: BCUiEvent) {
        events.accept(event)
        if (event.type == BCUiEventType.ALL) {
            // Only ALL events are broadcast. For example, BCUiTrackingEventOnWalletGenerated goes
            // out under the action "BCUiTrackingEventOnWalletGenerated" and is stored under that
            // same extra key.
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(event.actionName).putExtra(event.actionName, event))
        }
    }

    /**
     * ofType also lets subclasses through, so an event whose class fits two of these types appears
     * on both streams.
     */
    override fun getBluebuyViewEvent(): Observable<BCUiBluebuyViewEvent> = events.ofType(BCUiBluebuyViewEvent::class.java)

    override fun getBottomSheetViewEvent(): Observable<BottomSheetViewEvent> = events.ofType(BottomSheetViewEvent::class.java)

    override fun getCardViewEvent(): Observable<BCUiCardViewEvent> = events.ofType(BCUiCardViewEvent::class.java)

    override fun getChooseProductViewEvent(): Observable<ChooseProductViewEvent> = events.ofType(ChooseProductViewEvent::class.java)

    override fun getGenericChooserViewEvent(): Observable<GenericChooserViewEvent> = events.ofType(GenericChooserViewEvent::class.java)

    override fun getPaymentViewEvent(): Observable<BCUiPaymentViewEvent> = events.ofType(BCUiPaymentViewEvent::class.java)

    override fun getScanViewEvent(): Observable<BCUiScanViewEvent> = events.ofType(BCUiScanViewEvent::class.java)

    override fun getPinViewEvent(): Observable<BCUiPinViewEvent> = events.ofType(BCUiPinViewEvent::class.java)

    override fun getVasWebViewEvent(): Observable<BCUiVasWebViewEvent> = events.ofType(BCUiVasWebViewEvent::class.java)

    override fun getWebViewEvent(): Observable<BCUiWebViewEvent> = events.ofType(BCUiWebViewEvent::class.java)

    override fun getSettingsViewEvent(): Observable<BCUiSettingsViewEvent> = events.ofType(BCUiSettingsViewEvent::class.java)

    override fun getTutorialEvent(): Observable<BCUiTutorialEvent> = events.ofType(BCUiTutorialEvent::class.java)

    override fun getDialogEvent(): Observable<DialogEvent> = events.ofType(DialogEvent::class.java)

    override fun getNavigationEvent(): Observable<NavigationEvent> = events.ofType(NavigationEvent::class.java)
}
