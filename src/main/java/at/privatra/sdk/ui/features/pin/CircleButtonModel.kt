/*
 * Holds a circle button's title, tint, icon and click action, plus a relay-backed hidden flag that
 * starts false and can be observed or changed.
 */
package at.privatra.sdk.ui.features.pin

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.jakewharton.rxrelay3.BehaviorRelay

data class CircleButtonModel(
    val title: String? = null,
    @ColorRes val tint: Int?,
    @DrawableRes val iconRes: Int? = null,
    val action: (() -> Unit)? = null
) {
    private val hiddenState: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val isHidden: BehaviorRelay<Boolean>
        get() = hiddenState
}
