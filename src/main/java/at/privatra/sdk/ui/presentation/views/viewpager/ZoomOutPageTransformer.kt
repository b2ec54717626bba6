/*
 * Gives ViewPager2 pages a zoom-out transition: transformPage receives each page's offset from the
 * centre and sets its scale, alpha and horizontal shift from it.
 */
package at.privatra.sdk.ui.presentation.views.viewpager

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

/**
 * Pages beside the current one shrink and fade as they move out; pages further away are hidden.
 */
class ZoomOutPageTransformer : ViewPager2.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }

    override fun transformPage(page: View, position: Float) {
        if (position < -1 || position > 1) {
            page.alpha = 0f
            return
        }
        // Scale bottoms out at 0.85: position 0.1 gives scale 0.9 and alpha 0.5 + 0.05 / 0.15 *
        // 0.5 ≈ 0.67, while position 0.5 gives 0.85 and alpha 0.5.
        val scale = max(MIN_SCALE, 1 - abs(position))
        val verticalMargin = page.height * (1 - scale) / 2
        val horizontalMargin = page.width * (1 - scale) / 2
        page.translationX = if (position < 0) horizontalMargin - verticalMargin / 2 else verticalMargin / 2 - horizontalMargin
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
    }
}
