package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * One entry of the settings menu. customActionBlock runs on a tap of the custom and toggle types.
 */
@Parcelize
class BCCardMenuSectionItem(
    private val displayIcon: String? = null,
    private val destinationUrl: String? = null,
    val displayTitle: String? = null,
    val displayMessage: String? = null,
    private val menuItemType: BCCardMenuItemType,
    var toggleEnabled: Boolean = false
) : Parcelable {
    val iconUrl: String? get() = displayIcon
    val menuItemUrl: String? get() = destinationUrl
    val itemType: BCCardMenuItemType get() = menuItemType

    @IgnoredOnParcel
    var customActionBlock: (() -> Unit)? = null
}
