/*
 * Sets a Material button's stroke from a colour resource, resolved through its context as a colour
 * state list.
 */
package at.privatra.sdk.ui.presentation.extensions

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

fun MaterialButton.setStrokeColorRes(@ColorRes colorRes: Int) {
    strokeColor = ContextCompat.getColorStateList(context, colorRes)
}
