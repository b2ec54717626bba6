/*
 * Maps a boolean to view visibility: false gives GONE, or INVISIBLE to keep layout space, and the
 * inverted form hides on true.
 */
package at.privatra.sdk.ui.presentation.binding

import android.view.View

fun booleanVisibility(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

fun booleanVisibilityInvisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun invertedBooleanVisibility(view: View, visible: Boolean) {
    booleanVisibility(view, !visible)
}
