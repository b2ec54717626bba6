/*
 * Shows a card's title and three optional icons, all driven by a CardHeaderViewModel. Setting
 * viewModel refreshes the text and icons and rebinds the title subscription. A size change
 * refreshes the content again. Detaching disposes both this view's subscription and the view
 * model's subscriptions. When the model's isTitleHidden value changes, the title fades out or in
 * over 250ms.
 */
package at.privatra.sdk.ui.presentation.views.cardheader

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.databinding.BcuiViewCardHeaderBinding
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getDrawableWithTint
import at.privatra.sdk.ui.presentation.extensions.setDebouncedClickListener
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Header view for the card view handles the following content:
 *   - Card name
 *   - Buttons for various actions (settings, scan, warning)
 */
class CardHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with attachToParent true adds the layout's views directly to this
     * ConstraintLayout.
     */
    private val binding = BcuiViewCardHeaderBinding.inflate(LayoutInflater.from(context), this, true)

    private val disposables = CompositeDisposable()

    var viewModel: CardHeaderViewModel? = null
        set(value) {
            field = value
            // Content is refreshed first. The subscription is then cleared before rebinding,
            // because bindTitleVisibility skips binding while any subscription exists.
            updateContent()
            disposables.clear()
            bindTitleVisibility()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebinds after a detach has cleared the subscriptions; the size check prevents a second
        // subscription.
        bindTitleVisibility()
    }

    override fun onDetachedFromWindow() {
        // This disposes the view model's own subscriptions, not just this view's.
        viewModel?.dispose()
        disposables.clear()

        super.onDetachedFromWindow()
    }

    @SuppressLint("CheckResult")
    private fun bindTitleVisibility() {
        viewModel?.let { viewModel ->
            // Subscribe only once while no subscription is active
            if (disposables.size() == 0) {
                // BehaviorRelay replays its latest value on subscribe, so the current state
                // animates right away. distinctUntilChanged drops repeated values, so repeated
                // scroll flags start no new animation.
                disposables.add(viewModel.isTitleHidden.distinctUntilChanged().subscribeMain { isHidden ->
                    val animation = if (isHidden) AlphaAnimation(1f, 0f) else AlphaAnimation(0f, 1f)
                    animation.duration = 250L
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(anim: Animation) {
                            // The final visibility is set only when the fade ends. INVISIBLE keeps
                            // the title's space, so the layout does not shift.
                            binding.title.visibility = if (isHidden) INVISIBLE else VISIBLE
                        }

                        override fun onAnimationRepeat(anim: Animation) {
                        }

                        override fun onAnimationStart(anim: Animation) {
                        }
                    })
                    binding.title.startAnimation(animation)
                })
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes the guidelines whenever the view's size changes.
        updateContent()
    }

    private fun updateContent() {
        binding.title.text = viewModel?.title

        setupIcon(binding.iconScanCode, viewModel?.scanIconState, R.drawable.bcui_ic_qr_code_active, viewModel?.onScanClicked)
        setupIcon(binding.iconWarning, viewModel?.warningIconState, R.drawable.bcui_ic_warning_active, viewModel?.onWarningClicked)
        setupIcon(binding.iconSettings, viewModel?.settingsIconState, R.drawable.bcui_ic_settings_active, viewModel?.onSettingsClicked)

        // Define max allowed start/end to properly center the name
        val startEnd = if (binding.iconWarning.visibility == View.VISIBLE) 96 else 48
        // The inset is symmetric so the title stays centered. With the warning icon visible it is
        // 96dp on each side; otherwise it is 48dp.
        val px = context.dpToPx(startEnd)
        binding.startGuideline.setGuidelineBegin(px)
        binding.endGuideline.setGuidelineEnd(px)
    }

    private fun setupIcon(
        view: ImageView,
        state: CardHeaderModel.IconState?,
        @DrawableRes iconRes: Int,
        action: (() -> Unit)?
    ) {
        // Only ENABLED makes the icon enabled. DISABLED shows the icon but disabled, with the
        // lighter tint.
        view.isEnabled = state == CardHeaderModel.IconState.ENABLED
        view.visibility = when (state) {
            CardHeaderModel.IconState.ENABLED, CardHeaderModel.IconState.DISABLED -> View.VISIBLE
            // A null state, including when there is no view model, hides the icon completely.
            null, CardHeaderModel.IconState.HIDDEN -> View.GONE
        }
        view.setImageDrawable(getDrawableWithTint(
            view.context,
            iconRes,
            if (state == CardHeaderModel.IconState.ENABLED) R.color.privatra_blue else R.color.privatra_light_blue
        ))

        // The listener is set even when the action is null; a click then does nothing.
        view.setDebouncedClickListener { action?.invoke() }
    }
}
