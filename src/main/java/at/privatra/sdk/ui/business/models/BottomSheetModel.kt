package at.privatra.sdk.ui.business.models

import android.os.Parcelable
import androidx.fragment.app.Fragment
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Model class containing all information needed to display a BottomSheet inside BC Business UI.
 *
 * @param heightInPercent Defines the size of the BottomSheet as percentage value (defaults to [95])
 * @param title Defines the title of the BottomSheet
 * @param tag Defines the tag of the BottomSheet *(defaults to [null])*
 * @param hideTitle Defines whether the title should be shown or not *(defaults to [false])*
 */
@Parcelize
data class BottomSheetModel(
    val heightInPercent: Int = 95,
    val title: String?,
    val tag: String? = null,
    val hideTitle: Boolean = false
) : Parcelable {
    /**
     * This is a "transient-like" variable
     * While transient is used for basic test types, Fragments are a more complex class
     * and the only way to mimic transient is lateinit
     * Note:
     * isInitialized has to be defined outside the primary constructor else the variable won't be accessible
     */
    @Suppress("SpellCheckingInspection")
    @IgnoredOnParcel
    lateinit var content: Fragment

    /**
     * Whether [content] has been set.
     */
    internal val isInitialized: Boolean
        get() = ::content.isInitialized
}
