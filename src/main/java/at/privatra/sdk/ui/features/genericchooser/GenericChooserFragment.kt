/*
 * Abstract entry point for the chooser screen. createInstance builds a GenericChooserFragmentImpl
 * from a title and list, and update pushes a newer list afterwards.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

internal abstract class GenericChooserFragment : BCUiBaseFragment() {

    abstract fun update(list: List<GenericChooserModel>?)

    companion object {
        fun createInstance(title: String, list: List<GenericChooserModel>?): GenericChooserFragment =
            GenericChooserFragmentImpl.createInstance(title, list)
    }
}
