/*
 * Declares the bottom sheet contract that shows child fragments with an optional title and steps
 * back through them, plus a factory that returns the concrete implementation built from a
 * BottomSheetModel.
 */
package at.privatra.sdk.ui.features.bottomsheet

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.BottomSheetModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BottomSheetFragment : BottomSheetDialogFragment() {

    abstract fun showFragment(title: String?, content: Fragment, popExisting: Boolean = false)

    abstract fun popBackStack()

    internal companion object {
        fun createInstance(model: BottomSheetModel): BottomSheetFragment {
            return BottomSheetFragmentImpl.createInstance(model)
        }
    }
}
