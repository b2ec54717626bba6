/*
 * Shows and dismisses a message dialog inside the given fragment's child fragment manager, always
 * under one fixed tag. Requests come in directly through executeMessageRequest, or from a
 * ViewRequest stream that subscribeMessageRequests moves onto the main thread. Every stream
 * subscription is held in one CompositeDisposable, which dispose ends. With no fragment, nothing
 * is shown or dismissed.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.views.dialog.MessageDialog
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

class MessageServiceImpl(private val fragment: Fragment? = null) : MessageService {

    private val disposables = CompositeDisposable()

    /**
     * Finds the current dialog by the shared tag. It is null when the fragment is null, when
     * nothing has that tag, or when the tagged fragment is not a DialogFragment.
     */
    private val Fragment?.messageDialog get() = this?.childFragmentManager?.findFragmentByTag("message_dialog_fragment") as? DialogFragment

    private fun dismissMessageDialog() {
        fragment.messageDialog?.dismiss()
    }

    private fun handleMessageRequest(request: MessageRequest) {
        Timber.d("Message request $request was received")
        executeMessageRequest(request)
    }

    /**
     * For a DialogRequest, the previously tagged dialog is dismissed first. The new one is then
     * added with showNow, which runs its transaction at once instead of queuing it.
     */
    override fun executeMessageRequest(messageRequest: MessageRequest) {
        when (messageRequest) {

            is DialogRequest -> {
                dismissMessageDialog()
                val fragment = MessageDialog.createInstance(messageRequest.model)
                    .apply {
                        // Not cancelable, so back presses and touches outside the dialog do not
                        // close it.
                        isCancelable = false
                    }
                // The this@ qualifier is needed because the local val shadows the fragment
                // property. Without a host fragment, the created dialog is never shown.
                this@MessageServiceImpl.fragment?.childFragmentManager?.let {
                    fragment.showNow(it, "message_dialog_fragment")
                }
            }

            is DismissRequest -> {
                dismissMessageDialog()
            }
        }
    }

    override fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>) {
        // Handled on the main thread because requests run fragment transactions. An error ends
        // this subscription and is logged.
        disposables.add(viewRequest.notifications
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ request ->
                handleMessageRequest(request)
            }, {
                ignoreError(it)
            }))
    }

    private fun ignoreError(e: Throwable) {
        // errors are logged
        Timber.e(e, "Message request stream failed")
    }

    companion object {}

    /**
     * Ends every subscription added by subscribeMessageRequests. A disposed CompositeDisposable
     * also disposes anything added later, so subscriptions made after this end at once.
     */
    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed() = disposables.isDisposed
}
