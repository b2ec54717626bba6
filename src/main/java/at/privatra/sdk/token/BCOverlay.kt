package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An overlay over a card: a warning, or a blocker that hides the barcode.
 */
@Parcelize
class BCOverlay(
    val title: String?,
    val body: String?,
    val displayStrategy: BCOverlayDisplayStrategy?,
    val displayStrategyAppearanceDelay: Int,
    val type: BCOverlayType?,
    val primaryButton: BCOverlayButton?,
    val secondaryButton: BCOverlayButton?
) : Parcelable {

    /** An overlay the app builds itself, shown at once. */
    constructor(
        title: String?,
        message: String?,
        type: BCOverlayType?,
        positiveButton: BCOverlayButton? = null,
        negativeButton: BCOverlayButton? = null
    ) : this(title, message, BCOverlayDisplayStrategy.IMMEDIATE, 0, type, positiveButton, negativeButton)
}
