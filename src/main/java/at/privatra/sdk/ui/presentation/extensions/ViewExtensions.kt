/*
 * Helpers that map booleans onto visibility, apply colors and tints from resources or raw ints,
 * run code once a view has a size, set vertical margins, throttle clicks and fade views. Only the
 * click throttle keeps state, and that state lives inside the listener it installs.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

fun View.setBooleanVisibility(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.setInvertedBooleanVisibility(isGone: Boolean) {
    visibility = if (isGone) View.GONE else View.VISIBLE
}

/**
 * INVISIBLE keeps the hidden view's space in the layout, unlike GONE.
 */
fun View.setBooleanVisibilityInvisible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
}

fun View.setBackgroundTintRes(@ColorRes color: Int) {
    ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(context, color))
}

fun View.setBackgroundColorRes(@ColorRes color: Int) {
    setBackgroundColor(ContextCompat.getColor(context, color))
}

fun View.setBackgroundTint(@ColorInt color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

/**
 * A width of 0 is taken as not yet laid out. The listener removes itself before calling back, so
 * function runs once, on the next global layout. Otherwise it runs at once. height follows the
 * same pattern.
 */
fun <T : View> T.width(function: (Int) -> Unit) =
    if (width == 0) {
        viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    function(width)
                }
            },
        )
    } else {
        function(width)
    }

fun <T : View> T.height(function: (Int) -> Unit) =
    if (height == 0) {
        viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    function(height)
                }
            },
        )
    } else {
        function(height)
    }

/**
 * A null argument leaves that margin unchanged. Views whose layoutParams are not
 * MarginLayoutParams are left untouched.
 */
fun View.setVerticalMarginsPx(topMargin: Int? = null, bottomMargin: Int? = null) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        topMargin?.let { this.topMargin = it }
        bottomMargin?.let { this.bottomMargin = it }
    }
}

fun View.setVerticalMargins(@DimenRes topMargin: Int? = null, @DimenRes bottomMargin: Int? = null) {
    // getDimension returns pixels as a float and toInt truncates, so 12.75 becomes 12.
    val topMarginPx = topMargin?.let { resources.getDimension(it).toInt() }
    val bottomMarginPx = bottomMargin?.let { resources.getDimension(it).toInt() }
    setVerticalMarginsPx(topMarginPx, bottomMarginPx)
}

fun View.setDebouncedClickListener(delayInMs: Int = 1000, listener: (view: View) -> Unit) {
    // Each installed listener has its own timestamp. Starting at 0 lets the first click through.
    var lastClickTimestamp = 0L
    setOnClickListener { view ->
        val currentTime = System.currentTimeMillis()
        // The comparison is strict. With the default 1000, a click 800 or exactly 1000 ms after
        // the last accepted one is dropped, and one at 1001 ms runs.
        if (currentTime - lastClickTimestamp > delayInMs) {
            lastClickTimestamp = currentTime
            listener(view)
        }
    }
}

fun View.setVisibleAnimated(visible: Boolean) {
    if (visible) {
        // Starting from alpha 0 makes the view fade in instead of appearing at once.
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate()
        .alpha(if (visible) 1f else 0f)
        .setDuration(250)
        .withEndAction {
            // GONE is set only after the 250 ms fade, so the view stays in the layout while fading
            // out.
            if (!visible) {
                visibility = View.GONE
            }
        }
}
