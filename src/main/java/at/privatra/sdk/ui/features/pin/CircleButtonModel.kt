package at.privatra.sdk.ui.features.pin

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import q7.b

data class CircleButtonModel(
    val title: String? = null,
    @ColorRes val tint: Int?,
    @DrawableRes val iconRes: Int? = null,
    val action: (() -> Unit)? = null
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    private val hiddenState: b<Boolean> = b.R(false)
    val isHidden: b<Boolean>
        get() = hiddenState
}
