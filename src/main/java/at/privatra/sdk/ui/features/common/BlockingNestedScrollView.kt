/*
 * Offers each vertical drag to a nested-scrolling parent before handing the touch to
 * NestedScrollView. Down resets state and starts a vertical nested scroll. Move lets the parent
 * take its share first, then reports what is left and what overshoots the top. Up, cancel or a
 * second pointer stop the nested scroll.
 */
package at.privatra.sdk.ui.features.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.widget.NestedScrollView

class BlockingNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : NestedScrollView(context, attrs, defStyle) {

    /**
     * A separate helper sits behind the typed nested-scroll overrides below, so those dispatches
     * use its parent state rather than the base class's.
     */
    private val nestedScrollingHelper = NestedScrollingChildHelper(this)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev == null) return false
        var vElasticDelta: Int
        val eventAddedOffset = MotionEvent.obtain(ev)
        val eventY = ev.y.toInt()
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // This is positive when the finger moves up: a last Y of 500 and a current Y of
                // 480 give a yDiff of 20.
                val yDiff = mLastMotionY - eventY
                if (dispatchNestedPreScroll(0, yDiff, mScrollConsumed, mScrollOffset)) {
                    // The parent takes its share first, so if it consumed 5 of 20, this view is
                    // left with 15.
                    vElasticDelta = yDiff - mScrollConsumed[1]
                    eventAddedOffset.offsetLocation(0.0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1]
                } else {
                    vElasticDelta = yDiff
                }
                // This subtracts how far the parent shifted this view in the window, so that shift
                // doesn't inflate the next move's delta.
                mLastMotionY = eventY - mScrollOffset[1]

                val oldY = scrollY
                // Only the top is clamped: a scrollY of 10 with a delta of -25 gives 0, so
                // dyConsumed is -10 and the -15 left over goes to the parent as dyUnconsumed. No
                // scroll is applied here.
                val newScrollY = Math.max(0, oldY + vElasticDelta)
                val dyConsumed = newScrollY - oldY
                val dyUnconsumed = vElasticDelta - dyConsumed

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, mScrollOffset)) {
                    mLastMotionY -= mScrollOffset[1]
                    eventAddedOffset.offsetLocation(0.0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1]
                }

            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                stopNestedScroll()
            }
            MotionEvent.ACTION_UP -> {
                stopNestedScroll()
            }
            MotionEvent.ACTION_DOWN -> {
                mNestedYOffset = 0
                mLastMotionY = eventY
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }
        }

        eventAddedOffset.recycle()

        return super.onTouchEvent(ev)
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        return nestedScrollingHelper.dispatchNestedPreScroll(
            dx,
            dy,
            consumed,
            offsetInWindow,
            type
        )
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        return nestedScrollingHelper.dispatchNestedScroll(
            dxConsumed, dyConsumed,
            dxUnconsumed, dyUnconsumed, offsetInWindow, type
        )
    }

    override fun hasNestedScrollingParent(type: Int): Boolean {
        return nestedScrollingHelper.hasNestedScrollingParent(type)
    }

    override fun startNestedScroll(axes: Int, type: Int): Boolean {
        return nestedScrollingHelper.startNestedScroll(axes, type)
    }

    override fun stopNestedScroll(type: Int) {
        nestedScrollingHelper.stopNestedScroll(type)
    }

    // Definition of missing NestedScrollView variables
    private var mLastMotionY = 0
    /**
     * The parent fills this with how far it moved this view in the window, and index 1 holds the
     * vertical part.
     */
    private val mScrollOffset = IntArray(2)
    private val mScrollConsumed = IntArray(2)
    private var mNestedYOffset = 0
}
