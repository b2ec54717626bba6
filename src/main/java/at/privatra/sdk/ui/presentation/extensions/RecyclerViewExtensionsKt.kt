/*
 * Adds item decorations to a RecyclerView: a divider line that leaves out the gap after the last
 * item and can be inset at both ends, a divider tied to one view type, and grid spacing split
 * evenly across columns. Each call adds another decoration, so repeated calls stack their offsets.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.R

fun RecyclerView.setDivider(gap: Int = 0) {
    // Any layout manager that is not a LinearLayoutManager, or none at all, falls back to a
    // vertical divider.
    val orientation = (layoutManager as? LinearLayoutManager)?.orientation
        ?: DividerItemDecoration.VERTICAL
    val divider = object :
        DividerItemDecoration(this.context, orientation) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // With no adapter, last is -2, so every view gets empty offsets. Otherwise only views
            // at or past the final position lose the divider gap.
            val last = (parent.adapter?.itemCount ?: -1) - 1
            val pos = parent.getChildAdapterPosition(view)
            if (pos >= last) {
                outRect.setEmpty()
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }
    // The gap in pixels is inset on the left and right of the divider drawable, which shortens a
    // vertical list's line at both ends.
    val drawable = InsetDrawable(divider.drawable, gap, 0, gap, 0)
    divider.setDrawable(
        drawable
    )
    this.addItemDecoration(divider)
}

fun RecyclerView.setDividerWithViewType(viewType: Int) {
    ContextCompat.getDrawable(context, R.drawable.bcui_shape_divider)?.let {
        addItemDecoration(ViewTypeDividerDecoration(it, viewType))
    }
}

fun RecyclerView.setItemDecoration(spanCount: Int, spacing: Int, includeEdge: Boolean = true, top: Int = 0) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // top discounts leading items such as headers; those get negative positions and zero
            // offsets.
            val position = parent.getChildAdapterPosition(view) - top // item position
            if (position < 0) {
                outRect.left = 0
                outRect.right = 0
                outRect.top = 0
                outRect.bottom = 0
                return
            }
            val column = position % spanCount // item column
            if (includeEdge) {
                // Example: with spanCount 3 and spacing 30, columns get left/right 30/10, 20/20
                // and 10/30. The outer edges keep the full 30, and each inner gap adds up to 30.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // With the same values and no edges, columns get 0/20, 10/10 and 20/0. Top spacing
                // starts only from the second row.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
        }
    })
}
