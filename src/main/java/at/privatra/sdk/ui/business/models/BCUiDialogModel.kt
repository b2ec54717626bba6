package at.privatra.sdk.ui.business.models

import android.os.Parcelable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Content of a dialog: an optional tinted icon, title, message and its buttons.
 */
@Parcelize
data class BCUiDialogModel(
    @DrawableRes val iconRes: Int? = null,
    @ColorRes val iconTintColorRes: Int? = null,
    val title: String? = null,
    val message: String? = null,
    val actions: List<ActionModel>? = null,
    val limitIconSize: Boolean = false
) : Parcelable {

    /**
     * A button; its click action is set after construction and is not parcelled.
     */
    @Parcelize
    class ActionModel(val title: String, val type: Type = Type.PRIMARY) : Parcelable {
        @IgnoredOnParcel
        var action: (() -> Unit)? = null

        enum class Type {
            PRIMARY, CANCEL, ERROR
        }
    }
}
