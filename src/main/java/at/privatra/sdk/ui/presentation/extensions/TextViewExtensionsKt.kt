/*
 * Adds TextView helpers for color and style resources, fixed pixel text sizes with autosizing
 * turned off, and limiting maxLines to the lines that fully fit. setEqualTextSize waits until the
 * width callback has fired for both views, then gives both the smaller of their two text sizes.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.widget.TextViewCompat

fun TextView.setEqualTextSize(other: TextView) {
    var viewsMeasuredCount = 0
    // The counter is shared by both callbacks, so whichever callback fires second applies the size
    // to both views.
    this.width { _ ->
        if (++viewsMeasuredCount > 1) {
            val textSize = minOf(this.textSize, other.textSize)
            setFixedTextSize(textSize)
            other.setFixedTextSize(textSize)
        }
    }
    other.width { _ ->
        if (++viewsMeasuredCount > 1) {
            val textSize = minOf(this.textSize, other.textSize)
            setFixedTextSize(textSize)
            other.setFixedTextSize(textSize)
        }
    }
}

fun TextView.setTextColorRes(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))

fun TextView.setTextAppearanceCompat(@StyleRes appearance: Int) = TextViewCompat.setTextAppearance(this, appearance)

fun TextView.setFixedTextSize(textSize: Float) {
    // Autosizing is turned off first so it cannot override the fixed size.
    TextViewCompat.setAutoSizeTextTypeWithDefaults(
        this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
    )
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
}

fun TextView.setMaxLinesToEllipsize(): OneShotPreDrawListener {
    val listener = OneShotPreDrawListener.add(
        this,
        Runnable {
            // Example: height 200, padding 10 and 10, and lineHeight 45 give 180 / 45 = 4 lines;
            // integer division drops the partly visible line.
            val fullyVisibleLinesCount = (this.measuredHeight - this.paddingTop - this.paddingBottom) / this.lineHeight
            maxLines = fullyVisibleLinesCount
        }
    )
    return listener
}
