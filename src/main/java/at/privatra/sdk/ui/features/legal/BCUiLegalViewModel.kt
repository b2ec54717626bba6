/*
 * Drives a legal-consent screen. The legal info is kept in a state flow, exposed as LiveData and
 * fetched once at creation when the token manager has none cached. The consent text is built with
 * tappable links that open the privacy and terms URLs in a bottom-sheet web view. Dialogs, back
 * steps and the move to the PIN screen are all raised through one navigation request source that
 * the view observes, and the progress service is switched on and off around each fetch.
 */
package at.privatra.sdk.ui.features.legal

import android.app.Application
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.text.inSpans
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.R
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BCUiLegalViewModel(
    private val context: Application,
    settingsRepository: SettingsRepository,
    private val pinService: PinService,
    private val progressService: ProgressService
) : ViewModel() {

    private val tokenManager = BCTokenManager.Instance.get()
    private val navigationRequestSource = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestSource

    val pagePrimaryColor = settingsRepository.config.welcomePagePrimaryColor
    val pageSecondaryColor = settingsRepository.config.welcomePageSecondaryColor

    /**
     * Seeded with the token manager's cached value; null triggers the fetch in init, and a link
     * tapped before a fetch completes passes a null URL to openWebView.
     */
    private val _legal = MutableStateFlow<BCLegal?>(BCTokenManager.Instance.get().legal)
    private val legal: LiveData<BCLegal?> = _legal.asLiveData()
    fun getLegal(): LiveData<BCLegal?> = legal

    init {
        if (_legal.value == null) {
            viewModelScope.launch {
                sync()
            }
        }
    }

    // Loads the legal info; on failure shows a network error dialog that offers a retry.
    private suspend fun sync() {
        try {
            progressService.progressVisible.accept(true)
            // If this throws, _legal keeps its previous value and the retry dialog is raised
            // instead.
            _legal.value = awaitCallback { tokenManager.syncLegal(it) }
        } catch (e: Exception) {
            navigationRequestSource.raise(
                DialogNavigationRequest(
                    BCUiNetworkError.toDialogModel(context, R.string.bcui_button_retry, {
                        // Retry first raises a back request, then starts a new sync in a fresh
                        // coroutine, so every failed attempt raises another dialog.
                        navigationRequestSource.raise(BackNavigationRequest())
                        viewModelScope.launch {
                            sync()
                        }
                    })
                )
            )
        } finally {
            // Runs on success and failure alike, so progress is hidden before a retry shows it
            // again.
            progressService.progressVisible.accept(false)
        }
    }

    fun toPinView() {
        // Acceptance is recorded in the token manager before the PIN flow is started.
        tokenManager.acceptLegalTerms()
        pinService.toPinView(navigationRequestSource)
    }

    private fun openWebView(url: String?) {
        navigationRequestSource.raise(
            BottomSheetWebViewNavigationRequest(
                null,
                url ?: ""
            )
        )
    }

    fun getTitle(): String = context.getCustomString(
        if (tokenManager.state == BCSdkState.SDK_NEW) R.string.bcui_legal_title else R.string.bcui_legal_update_title
    )

    fun getText(): SpannableStringBuilder {
        val result = SpannableStringBuilder()

        result.append(context.getCustomString(R.string.bcui_legal_start))
        result.append(" ")
        // The outer spans give the link medium text and the configured primary color, falling back
        // to the privatra_blue resource when the config has none; the nested ClickableSpan covers
        // only the appended label.
        result.inSpans(
            TextAppearanceSpan(context, R.style.BCUi_Text_Medium),
            ForegroundColorSpan(pagePrimaryColor ?: ContextCompat.getColor(context, R.color.privatra_blue))
        ) {
            inSpans(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openWebView(_legal.value?.dataPrivacyUrl)
                }
            }) {
                append(context.getCustomString(R.string.bcui_legal_data_privacy))
            }
        }
        result.append(" ")
        result.append(context.getCustomString(R.string.bcui_legal_between_urls))

        val tAndCText = context.getCustomString(R.string.bcui_legal_terms_and_conditions)
        // A blank terms label drops the terms link and the closing text together. The text then
        // ends with the between-urls string, for example "start privacy between" instead of "start
        // privacy between terms end".
        if (!tAndCText.isBlank()) {
            result.append(" ")
            result.inSpans(
                TextAppearanceSpan(context, R.style.BCUi_Text_Medium),
                ForegroundColorSpan(pagePrimaryColor ?: ContextCompat.getColor(context, R.color.privatra_blue))
            ) {
                inSpans(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWebView(_legal.value?.termsAndConditionsUrl)
                    }
                }) {
                    append(tAndCText)
                }
            }
            result.append(" ")
            result.append(context.getCustomString(R.string.bcui_legal_end))
        }
        return result
    }

    fun getButton(): String = context.getCustomString(R.string.bcui_legal_button)
}
