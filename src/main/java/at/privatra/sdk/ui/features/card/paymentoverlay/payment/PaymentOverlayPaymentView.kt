/*
 * Renders one payment overlay view model in the inflated layout and sends the user's taps back to
 * it. Setting viewModel clears the old subscriptions and binds the new model. Attaching binds
 * again, while detaching disposes the model and drops the subscriptions. Each pageType value
 * decides which of the amount, header message, icon, loading container, reload button and confirm
 * button are shown. Message, icon and button text update their views directly. Root taps go to
 * onNextClicked, and the reload and confirm buttons go to onButtonClicked.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayPaymentBinding
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType
import at.privatra.sdk.ui.presentation.extensions.getFragmentManager
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class PaymentOverlayPaymentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var viewModel: PaymentOverlayPaymentViewModel? = null
        set(value) {
            disposables.clear()
            field = value
            bindData()
        }

    private val binding = BcuiViewPaymentOverlayPaymentBinding.inflate(LayoutInflater.from(context), this, true)

    private val disposables = CompositeDisposable()

    /**
     * Amount and header message are copied once, while pageType, message, icon and button text
     * stay subscribed until disposables is cleared. The result is null when no model is set.
     */
    private fun bindData() = viewModel?.let { model ->
        disposables.add(model.pageType.subscribeMain { updateVisibility(model, it) })

        binding.root.setBackgroundColorRes(model.backgroundColor)

        binding.amount.text = model.amount
        binding.headerMessage.text = model.headerMessage
        disposables.add(model.message.subscribeMain { onMessageChanged(it) })
        disposables.add(model.icon.subscribeMain { onIconChanged(it) })
        disposables.add(model.buttonText.subscribeMain { onButtonTextChanged(it) })

        binding.root.setOnClickListener { onRootClicked(model, it) }
        binding.reloadButton.setOnClickListener { onReloadButtonClicked(model, it) }

        // Only a change to true counts as confirmation; a change back to false sends nothing.
        binding.confirmButton.setOnStateChangeListener {
            if (it) {
                model.onButtonClicked.accept(Unit)
            }
        }
    }

    private fun updateVisibility(viewModel: PaymentOverlayPaymentViewModel, type: PageType?) {
        binding.run {
            amount.visibility = when (type) {
                // On the amount page without an amount, INVISIBLE keeps the amount's space while
                // headerMessage is shown in its place. With an amount, the amount shows and the
                // header is hidden.
                PageType.AMOUNT -> if (viewModel.amount == null) View.INVISIBLE else View.VISIBLE
                PageType.RELOAD -> View.GONE
                PageType.CONFIRM -> View.VISIBLE
                PageType.CONFIRMED -> View.GONE
                null -> View.GONE
            }
            headerMessage.setBooleanVisibility(type == PageType.AMOUNT && viewModel.amount == null)
            icon.visibility = when (type) {
                PageType.AMOUNT -> View.VISIBLE
                // INVISIBLE keeps the icon's space on the confirm page, unlike GONE on the reload,
                // confirmed and null pages.
                PageType.CONFIRM -> View.INVISIBLE
                else -> View.GONE
            }
            loadingContainerOverlayPayment.setBooleanVisibility(type == PageType.CONFIRMED)
            // Runs on every page change, but isAdded stops a second replace.
            // commitAllowingStateLoss lets the commit run even after state is saved, and a null
            // fragment manager skips the step.
            viewModel.loadingFragment.let { fragment ->
                if (!fragment.isAdded) {
                    context.getFragmentManager()
                        ?.beginTransaction()
                        ?.replace(
                            R.id.loadingContainerOverlayPayment,
                            fragment
                        )
                        ?.commitAllowingStateLoss()
                }
            }
            reloadButton.setBooleanVisibility(type == PageType.RELOAD)
            confirmButton.setBooleanVisibility(type == PageType.CONFIRM)
            // Reads the relay's latest message rather than an emitted one, so a blank message
            // stays hidden after any page change.
            message.setBooleanVisibility(
                !viewModel.message.value.isNullOrBlank()
            )
        }
    }

    private fun onMessageChanged(text: String?) {
        binding.message.text = text
        binding.message.setBooleanVisibility(!text.isNullOrBlank())
    }

    private fun onButtonTextChanged(text: String?) {
        binding.reloadButton.text = text
        binding.confirmButton.text = text
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindData()
    }

    override fun onDetachedFromWindow() {
        // Disposes the model itself as well as this view's own subscriptions.
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }

    private fun onIconChanged(iconResource: Int) {
        binding.icon.setImageResource(iconResource)
    }

    private fun onRootClicked(viewModel: PaymentOverlayPaymentViewModel, @Suppress("UNUSED_PARAMETER") v: View) {
        viewModel.onNextClicked.accept(Unit)
    }

    private fun onReloadButtonClicked(viewModel: PaymentOverlayPaymentViewModel, @Suppress("UNUSED_PARAMETER") v: View) {
        viewModel.onButtonClicked.accept(Unit)
    }
}
