/*
 * Collects the SDK's UI view model registrations into one Koin module, pairing each view model
 * type with a definition object that builds it from the scope and parameters at request time. Each
 * definition is a plain Function2, so the same object can be passed straight to viewModel and also
 * invoked directly. The repositories, managers and view services those definitions look up are not
 * declared in this module. This module must therefore be loaded alongside others that provide
 * them, or resolution fails when a screen first asks for its view model.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each viewModel entry is created through Koin's Android view model support when a screen requests
 * that type. An instance is kept per ViewModel owner rather than shared across the whole module.
 */
internal val UiModule = module {
    // Definitions named Factory and those named Definition are passed the same way. The suffix
    // does not change how an entry is registered.
    viewModel<BCUiPrivatraViewModel>(definition = PrivatraViewModelDefinition)
    viewModel<BCUiWebViewViewModel>(definition = WebViewViewModelDefinition)
    viewModel<BCUiVasWebViewViewModel>(definition = VasWebViewViewModelFactory)
    viewModel<BCUiDialogViewModel>(definition = DialogViewModelFactory)
    viewModel<BCUiScanViewModel>(definition = ScanViewModelDefinition)
    viewModel<BCUiSettingsViewModel>(definition = SettingsViewModelDefinition)
    viewModel<BCUiTutorialViewModel>(definition = TutorialViewModelDefinition)
    viewModel<TutorialPageViewModel>(definition = TutorialPageViewModelDefinition)
    // If any of the five repositories or the Application is missing, Koin fails only when the PIN
    // screen asks for this view model, not when the module is loaded.
    viewModel<BCUiPinViewModel>(definition = PinViewModelDefinition)
    viewModel<ChooseProductViewModel>(definition = ChooseProductViewModelFactory)
    viewModel<GenericChooserViewModel>(definition = GenericChooserViewModelDefinition)
    viewModel<BottomSheetViewModel>(definition = BottomSheetViewModelDefinition)
    viewModel<CardCellViewModel>(definition = CardCellViewModelDefinition)
    viewModel<CardContainerViewModel>(definition = CardContainerViewModelDefinition)
    // The card definition needs only CardRepository, while the payment and bluebuy entries below
    // also pull the Application and several repositories.
    viewModel<BCUiCardViewModel>(definition = CardViewModelDefinition)
    viewModel<BCUiPaymentViewModel>(definition = PaymentViewModelDefinition)
    viewModel<BCUiBluebuyViewModel>(definition = BluebuyViewModelDefinition)
    viewModel<BCUiWelcomeViewModel>(definition = WelcomeViewModelDefinition)
    // Entry order carries no meaning, since definitions are looked up by type on request. A new
    // screen's view model can therefore be added anywhere in this block.
    viewModel<BCUiLegalViewModel>(definition = LegalViewModelDefinition)
}
