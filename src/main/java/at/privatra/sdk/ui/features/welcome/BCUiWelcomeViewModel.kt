/*
 * Backs the welcome screen by reading an optional video and two optional colours from the settings
 * config once, at construction. It passes its private navigation request to the PIN service, which
 * decides between the legal view and the PIN view. The view observes that navigation through the
 * read-only `navigationRequest`.
 */
package at.privatra.sdk.ui.features.welcome

import android.net.Uri
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class BCUiWelcomeViewModel(settingsRepository: SettingsRepository, private val pinService: PinService) : ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * The writable request stays private, and the view only gets the read-only `ViewRequest`
     * below, so only code handed `navigationRequestImpl` can emit navigation.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    /**
     * These are plain vals, so later changes to the config after this view model is created do not
     * show up here; each value may be null.
     */
    val welcomePageVideo: Uri? = settingsRepository.config.welcomePageVideo
    val welcomePagePrimaryColor: Int? = settingsRepository.config.welcomePagePrimaryColor
    val welcomePageSecondaryColor: Int? = settingsRepository.config.welcomePageSecondaryColor

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /**
     * The decision between the legal and PIN screens is made entirely by `PinService`.
     */
    fun toLegalOrPinView() {
        pinService.toLegalOrPinView(navigationRequestImpl)
    }
}
