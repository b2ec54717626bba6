package at.privatra.sdk.ui.presentation.viewservices.progress

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.views.progress.ProgressDialog
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows at most one progress dialog per activity, driven by a delayed visibility flag and a
 * counter of forced progress calls. The dialog is hidden only when the flag is false and the
 * counter is at or below zero.
 */
internal class ProgressServiceImpl(
    private val providerRepository: ProviderRepository
) : ProgressService, KoinComponent {

    companion object {
        private const val PROGRESS_DIALOG_FRAGMENT_TAG = "progress_dialog_fragment"
    }

    private val notificationRepositoryLazy = inject<NotificationRepository>()
    private val disposables = CompositeDisposable()
    private val forceProgressSubject = BehaviorRelay.createDefault(0)

    private val progressVisibleSubject = BehaviorRelay.createDefault(false)
    override val progressVisible: BehaviorRelay<Boolean>
        get() = progressVisibleSubject

    /**
     * Set when the dialog fragment is added and cleared only on dismissal, so overlapping show
     * requests from both sources add a single fragment.
     */
    private val dialogShowing = AtomicBoolean(false)

    init {
        // This code prevents UI flickering with short progress requests.
        // Some requests are so fast that the UI flickering if it's displayed
        // immediately.
        disposables.add(progressVisible.throttleWithTimeout(250, TimeUnit.MILLISECONDS)
            .subscribeMain { onVisibilityChanged(it) })

        disposables.add(forceProgressSubject.subscribeMain { onForceProgressChanged(it) })
    }

    /**
     * Resolved on every use so the current activity is used. Throws if no context provider has
     * been set.
     */
    private val requireActivity: FragmentActivity
        get() = providerRepository.contextProvider?.activity
            ?: throw Exception("Context provider provider not set!")

    private fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            showProgress()
        } else if (!visible && forceProgressSubject.value!! <= 0) {
            // We only want to hide the progress if the force progress call count is down to zero.
            // This way a force progress can override a normal progress call.
            val progressDialogFragment =
                requireActivity.supportFragmentManager.findFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG) as? DialogFragment
            // Allowing state loss keeps the dismissal from throwing when it runs after the
            // activity has saved its state.
            progressDialogFragment?.dismissAllowingStateLoss()
            dialogShowing.set(false)
            notificationRepositoryLazy.value.post(BCUiTrackingEventIsLoading(false))
        }
    }

    private fun onForceProgressChanged(forceProgressCallCount: Int) {
        if (forceProgressCallCount > 0) {
            showProgress()
        } else {
            // Re-emits the current visibility flag, so the hide takes the same delayed path as a
            // normal hide and an active normal progress keeps the dialog.
            progressVisible.accept(progressVisible.value!!)
        }
    }

    private fun showProgress() {
        // Only the first of overlapping requests adds the fragment. Later ones only repost the
        // loading event.
        if (dialogShowing.compareAndSet(false, true)) {
            with(ProgressDialog.createInstance()) {
                isCancelable = false
                requireActivity.supportFragmentManager.beginTransaction()
                    .add(this, PROGRESS_DIALOG_FRAGMENT_TAG)
                    .commitAllowingStateLoss()
            }
        }
        notificationRepositoryLazy.value.post(BCUiTrackingEventIsLoading(true))
    }

    override fun forceProgress(forceProgress: Boolean) {
        // Each true call adds 1 and each false call subtracts 1. For example, two true calls and
        // one false call leave 1, so the dialog stays shown.
        forceProgressSubject.accept(forceProgressSubject.value!! + (if (forceProgress) 1 else -1))
    }

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean = disposables.isDisposed
}
