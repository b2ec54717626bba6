/*
 * Shows a dialog model full screen by placing a BCUiDialogFragment, built from that model, inside
 * its own layout. The model has to be given through createInstance before the view is created. If
 * the fragment is re-created without it, the model is never set and the dialog dismisses itself.
 * Each action in the model is changed so that it also dismisses this dialog. EventDialogClosed is
 * posted to the notification repository whenever the fragment is destroyed.
 */
package at.privatra.sdk.ui.presentation.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.dialog.EventDialogClosed
import org.koin.core.component.inject

internal class MessageDialog : DialogFragment(), KoinComponent {

    private val notificationRepository: NotificationRepository by inject()

    /**
     * Set only by createInstance and not kept in the saved instance state.
     */
    private lateinit var model: BCUiDialogModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.BCUi_Theme_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.bcui_dialog, container, false).also {
            // Close the dialog when no model was set
            if (!::model.isInitialized) {
                // The inflated view is still returned so onCreateView has a result while the
                // dismissal goes through.
                dismiss()
                return it
            }

            val fragment = BCUiDialogFragment.createInstance(model)

            if (!fragment.isAdded) {
                with(childFragmentManager.beginTransaction())
                {
                    add(R.id.container, fragment)
                    // Lets the transaction run even after state has been saved, accepting that it
                    // may not survive a restore.
                    commitAllowingStateLoss()
                }
            }

            // Wrap all actions with a call to 'dismiss'
            model.actions?.forEach {
                // The old action is captured before being replaced, because the new lambda must
                // call it. A null action ends up only dismissing.
                val action = it.action
                it.action = {
                    action?.invoke()
                    dismiss()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs for every destruction, including the early dismiss when no model was set.
        notificationRepository.post(EventDialogClosed)
    }

    override fun onStart() {
        super.onStart()

        // Done in onStart, when the dialog window exists, so the window covers the whole screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    companion object {
        fun createInstance(model: BCUiDialogModel) = MessageDialog().apply {
            this.model = model
        }
    }
}
