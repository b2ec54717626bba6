package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A button of an overlay; value is the URL that an ONBOARD or OPEN_URL action opens in target.
 */
@Parcelize
class BCOverlayButton(
    private val text: String?,
    val action: BCOverlayAction?,
    private val value: String? = null,
    val target: BCOverlayTarget? = null
) : Parcelable {
    val label: String? get() = text
    val url: String? get() = value
}
