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

import flow.Flow;

/**
 * Events go in through the single post method as the common BCUiEvent type. They come out through
 * one typed Flow per screen or view service, so each consumer collects only its own stream.
 */
public interface NotificationRepository {

    /**
     * Accepts any BCUiEvent. Which Flow receives it is decided by the implementation.
     */
    void post(BCUiEvent event);

    Flow<BCUiBluebuyViewEvent> getBluebuyViewEvent();

    Flow<BottomSheetViewEvent> getBottomSheetViewEvent();

    Flow<BCUiCardViewEvent> getCardViewEvent();

    Flow<ChooseProductViewEvent> getChooseProductViewEvent();

    Flow<GenericChooserViewEvent> getGenericChooserViewEvent();

    Flow<BCUiPaymentViewEvent> getPaymentViewEvent();

    Flow<BCUiScanViewEvent> getScanViewEvent();

    Flow<BCUiPinViewEvent> getPinViewEvent();

    Flow<BCUiVasWebViewEvent> getVasWebViewEvent();

    Flow<BCUiWebViewEvent> getWebViewEvent();

    Flow<BCUiSettingsViewEvent> getSettingsViewEvent();

    Flow<BCUiTutorialEvent> getTutorialEvent();

    Flow<DialogEvent> getDialogEvent();

    Flow<NavigationEvent> getNavigationEvent();
}
