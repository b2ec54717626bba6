/*
 * Adapts a BCOverlay for CardOverlayView. Computed getters turn the overlay's type and buttons
 * into texts, colour resource ids and visibility flags, and the two click handlers turn a button's
 * action into an effect. Link actions post card events to the injected NotificationRepository,
 * HIDE calls dismissAction except on blocker overlays, and CUSTOM calls customAction. Each getter
 * reads the overlay again on every call, so nothing is cached. dispose releases the
 * CompositeDisposable.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadDeepLink
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.injection.KoinComponent
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject

internal class CardOverlayViewModel (
    val overlay: BCOverlay,
    private val dismissAction: (() -> Unit)? = null,
    private val customAction: (() -> Unit)? = null
) : KoinComponent {

    /**
     * Resolved by Koin on first use, which is the first posted link event.
     */
    private val repository: NotificationRepository by inject()
    private val disposables: CompositeDisposable = CompositeDisposable()

    private fun postLinkEvent(title: String?, url: String?, target: BCOverlayTarget?, isOnboarding: Boolean) {
        // A null url posts nothing. The title is used only by the internal-browser events, where
        // it defaults to an empty string.
        if (url != null) {
            val protocolUrl = "https://" + (url.removePrefix("https://").removePrefix("http://"))

            // A null target, or any target not listed, posts nothing.
            when (target) {
                BCOverlayTarget.DEEP_LINK -> {
                    repository.post(BCUiCardViewEventOnLoadDeepLink(protocolUrl))
                }
                BCOverlayTarget.INTERNAL_BROWSER -> {
                    // The onboarding flag changes only the internal-browser case, where it selects
                    // the onboarding event instead of the internal load.
                    if (isOnboarding) {
                        repository.post(BCUiCardViewEventOnOnboarding(title ?: "", protocolUrl))
                    } else {
                        repository.post(BCUiCardViewEventOnLoadInternal(title ?: "", protocolUrl))
                    }
                }
                BCOverlayTarget.EXTERNAL_BROWSER -> {
                    repository.post(BCUiCardViewEventOnLoadExternal(protocolUrl))
                }
                else -> {}
            }
        }
    }

    private fun handleButtonAction(button: BCOverlayButton) {
        when (button.action) {
            BCOverlayAction.ONBOARD, BCOverlayAction.OPEN_URL -> {
                // isOnboarding is true only for ONBOARD, so OPEN_URL with an internal target posts
                // the internal load event.
                postLinkEvent(button.label, button.url, button.target, button.action == BCOverlayAction.ONBOARD)
            }
            BCOverlayAction.HIDE -> {
                // HIDE never dismisses a BLOCKER overlay. A WARNING overlay, or one with a null
                // type, is dismissed if dismissAction was given.
                if (overlay.type != BCOverlayType.BLOCKER) {
                    dismissAction?.invoke()
                }
            }
            BCOverlayAction.CUSTOM -> {
                customAction?.invoke()
            }
            else -> {}
        }
    }

    fun onPrimaryButtonClicked() {
        // A missing button makes the click do nothing.
        overlay.primaryButton?.let { handleButtonAction(it) }
    }

    fun onSecondaryButtonClicked() {
        overlay.secondaryButton?.let { handleButtonAction(it) }
    }

    /**
     * Link buttons are visible only with a non-blank url and a non-null target; otherwise they
     * fall through and get false. HIDE and CUSTOM buttons are always visible, and any other action
     * is hidden.
     */
    private fun isButtonVisible(button: BCOverlayButton?): Boolean {
        if (button == null) return false

        if (button.action == BCOverlayAction.ONBOARD || button.action == BCOverlayAction.OPEN_URL) {
            if (!button.url.isNullOrBlank() && button.target != null) return true
        }
        return (button.action == BCOverlayAction.HIDE || button.action == BCOverlayAction.CUSTOM)
    }


    val message: String
        get() = overlay.body ?: ""

    val title: String
        get() = overlay.title ?: ""

    /**
     * A null type is styled like WARNING in every colour getter: blue on light blue, while BLOCKER
     * uses white on light red.
     */
    val backgroundColor: Int
        get() = when (overlay.type) {
            null, BCOverlayType.WARNING -> R.color.privatra_light_blue_ignore_mode
            BCOverlayType.BLOCKER -> R.color.privatra_light_red
        }

    val primaryButtonBackgroundColor: Int
        get() = when (overlay.type) {
            null, BCOverlayType.WARNING -> R.color.privatra_blue_ignore_mode
            BCOverlayType.BLOCKER -> android.R.color.white
        }

    val primaryButtonTextColor: Int
        get() = when (overlay.type) {
            null, BCOverlayType.WARNING -> android.R.color.white
            BCOverlayType.BLOCKER -> R.color.privatra_light_red
        }

    val secondaryButtonTintColor: Int
        get() = when (overlay.type) {
            null, BCOverlayType.WARNING -> R.color.privatra_blue_ignore_mode
            BCOverlayType.BLOCKER -> android.R.color.white
        }

    val textColor: Int
        get() = when (overlay.type) {
            null, BCOverlayType.WARNING -> R.color.privatra_blue_ignore_mode
            BCOverlayType.BLOCKER -> android.R.color.white
        }

    /**
     * A missing button or label yields an empty title.
     */
    val primaryButtonTitle: String
        get() = overlay.primaryButton?.label ?: ""

    val secondaryButtonTitle: String
        get() = overlay.secondaryButton?.label ?: ""

    val primaryButtonVisibility: Boolean
        get() = isButtonVisible(overlay.primaryButton)

    val secondaryButtonVisibility: Boolean
        get() = isButtonVisible(overlay.secondaryButton)

    /**
     * Counts buttons that are present, from 0 to 2, whether or not they are visible.
     */
    val numOfButtons: Int
        get() = (if (overlay.primaryButton != null) 1 else 0) + (if (overlay.secondaryButton != null) 1 else 0)

    /**
     * Called from CardOverlayView when it is detached.
     */
    fun dispose() {
        disposables.dispose()
    }
}
