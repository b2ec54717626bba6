package at.privatra.sdk.ui.features.dialog

import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Fragment displaying a dialog described by a [BCUiDialogModel].
 */
abstract class BCUiDialogFragment : BCUiBaseFragment() {

    /**
     * Returns the internal implementation, with the model stored in the fragment arguments.
     */
    companion object {
        /**
         * [BCUiDialogFragment] static factory.
         * @param dialogModel model of dialog
         * @return BCUiDialogFragment instance
         */
        fun createInstance(dialogModel: BCUiDialogModel): BCUiDialogFragment =
            BCUiDialogFragmentImpl.createInstance(dialogModel)
    }
}
