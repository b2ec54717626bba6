package at.privatra.sdk.ui.presentation.binding

import android.view.View

fun View.booleanVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE keeps the view's layout space while hidden, unlike GONE in booleanVisibility.
 */
fun View.booleanVisibilityInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.invertedBooleanVisibility(visible: Boolean) {
    booleanVisibility(!visible)
}
