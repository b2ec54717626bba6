package at.privatra.sdk.ui.business.notification;

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent;
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewEvent;
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent;
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent;
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent;
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent;
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent;
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent;
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent;
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent;
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent;
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent;
import at.privatra.sdk.ui.presentation.viewservices.dialog.DialogEvent;
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent;

import io.reactivex.rxjava3.core.Observable;

/**
 * Events go in through the single post method as the common BCUiEvent type. They come out through
 * one typed Observable per screen or view service, so each consumer collects only its own stream.
 */
public interface NotificationRepository {

    /**
     * Accepts any BCUiEvent. Which Observable receives it is decided by the implementation.
     */
    void post(BCUiEvent event);

    Observable<BCUiBluebuyViewEvent> getBluebuyViewEvent();

    Observable<BottomSheetViewEvent> getBottomSheetViewEvent();

    Observable<BCUiCardViewEvent> getCardViewEvent();

    Observable<ChooseProductViewEvent> getChooseProductViewEvent();

    Observable<GenericChooserViewEvent> getGenericChooserViewEvent();

    Observable<BCUiPaymentViewEvent> getPaymentViewEvent();

    Observable<BCUiScanViewEvent> getScanViewEvent();

    Observable<BCUiPinViewEvent> getPinViewEvent();

    Observable<BCUiVasWebViewEvent> getVasWebViewEvent();

    Observable<BCUiWebViewEvent> getWebViewEvent();

    Observable<BCUiSettingsViewEvent> getSettingsViewEvent();

    Observable<BCUiTutorialEvent> getTutorialEvent();

    Observable<DialogEvent> getDialogEvent();

    Observable<NavigationEvent> getNavigationEvent();
}
