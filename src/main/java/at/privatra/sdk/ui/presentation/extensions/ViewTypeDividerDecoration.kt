package at.privatra.sdk.ui.presentation.extensions

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

/**
 * Custom [RecyclerView.ItemDecoration] drawing a divider below each item.
 * @param dividerDrawable Divider (set the required height in XML, e.g. `android:height="1dp"`)
 * @param skipViewType View type for which no divider should be drawn
 */
internal class ViewTypeDividerDecoration(private val dividerDrawable: Drawable, private val skipViewType: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        // A child with no adapter position, such as one being removed, keeps outRect unchanged.
        val viewPosition = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION } ?: return
        if (adapter.getItemViewType(viewPosition) == skipViewType) {
            outRect.setEmpty()
        } else {
            // Neither branch reserves any space, so the divider is drawn over the item instead of
            // below it.
            super.getItemOffsets(outRect, view, parent, state)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        parent.children.forEach { view ->
            val viewPosition = parent.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION } ?: return
            if (adapter.getItemViewType(viewPosition) != skipViewType) {
                // The divider spans the width inside the parent's horizontal padding.
                val left = parent.paddingLeft
                val right = parent.width - parent.paddingRight
                // The divider starts 2px above the bottom margin edge. For example, bottom 200
                // with margin 8 gives a top of 206, and the height comes from intrinsicHeight.
                val top = view.bottom + (view.layoutParams as RecyclerView.LayoutParams).bottomMargin - 2
                dividerDrawable.setBounds(left, top, right, top + dividerDrawable.intrinsicHeight)
                dividerDrawable.draw(canvas)
            }
        }
    }
}
