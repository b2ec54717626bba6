/*
 * Draws two dots that scale in and then move up and down in opposite directions without end. The
 * dot drawable comes from the LoadingView_drawable attribute or a default. initView inflates the
 * layout and posts startAnimation, so sizes are read from the view's height after that call runs.
 * The animator set is kept so that detaching from the window can end it.
 */
package at.privatra.sdk.ui.presentation.views.progress

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.getDrawableOrThrow
import at.privatra.sdk.ui.R

/**
 * Animated loading view.
 * Can be themed with the drawable attr.
 */
class LoadingView : ConstraintLayout {

    private var drawable: Drawable? = null

    private var animatorSet: AnimatorSet? = null

    /**
     * A null context fails with a NullPointerException here. This constructor always uses the
     * default drawable.
     */
    constructor(context: Context?) : super(context!!) {
        drawable = ContextCompat.getDrawable(this.context, R.drawable.bcui_ic_loading_blue)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.LoadingView,
            0, 0
        ).apply {
            // getDrawableOrThrow throws when the attribute is not set, so the catch falls back to
            // the default drawable. The TypedArray is recycled in every case.
            drawable = try {
                val drawable = getDrawableOrThrow(R.styleable.LoadingView_drawable)
                drawable
            } catch (ex: Exception) {
                ContextCompat.getDrawable(context, R.drawable.bcui_ic_loading_blue)!!
            } finally {
                recycle()
            }
        }
        initView()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ending the set stops the infinitely repeating translations. Without this they would keep
        // running after detach.
        animatorSet?.end()
        animatorSet = null
        drawable = null
    }

    private fun initView() {
        inflate(context, R.layout.bcui_loading_view, this)
        // Posting delays the setup until the queued message runs. If the height is still zero
        // then, the dots and their travel are both sized zero.
        post { startAnimation(this) }
    }

    private fun startAnimation(view: LoadingView) {
        // Each dot is half the view's height; for example, a height of 48 px gives 24 px dots.
        val dotSize = view.height / 2

        // Top.
        val viewTop = view.findViewById<ImageView>(R.id.top).also {
            // Both dots share the same Drawable instance.
            it.setImageDrawable(view.drawable)
            it.layoutParams = it.layoutParams.apply {
                height = dotSize
                width = dotSize
            }
        }

        // Bottom.
        val viewBottom = view.findViewById<ImageView>(R.id.bottom).also {
            it.setImageDrawable(view.drawable)
            it.layoutParams = it.layoutParams.apply {
                height = dotSize
                width = dotSize
            }
        }

        // Scale.
        val durationScale = 300L
        // Each scale runs once from 0 to 1, so the dots grow in from nothing over 300 ms.
        val animScaleXTop =
            ObjectAnimator.ofFloat(viewTop, "scaleX", 0f, 1f).apply {
                duration = durationScale
                repeatCount = 0
            }
        val animScaleYTop =
            ObjectAnimator.ofFloat(viewTop, "scaleY", 0f, 1f).apply {
                duration = durationScale
                repeatCount = 0
            }

        val animScaleXBottom =
            ObjectAnimator.ofFloat(viewBottom, "scaleX", 0f, 1f).apply {
                duration = durationScale
                repeatCount = 0
            }
        val animScaleYBottom =
            ObjectAnimator.ofFloat(viewBottom, "scaleY", 0f, 1f).apply {
                duration = durationScale
                repeatCount = 0
            }

        // Translate.
        val durationTranslation = 500L
        // The travel is one eighth of the height: 48 px gives 6 px, so the top dot moves up to -6
        // and the bottom dot down to +6.
        val dp = view.height / 4f / 2f
        val animTranslateYTop =
            ObjectAnimator.ofFloat(viewTop, "translationY", -dp).apply {
                duration = durationTranslation
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        val animTranslateYBottom =
            ObjectAnimator.ofFloat(viewBottom, "translationY", dp).apply {
                duration = durationTranslation
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }

        // Animate.
        animatorSet = AnimatorSet().also {
            // Each after call adds another scale as a prerequisite. The four scales have no order
            // among themselves and run together, and both translations start only once all of them
            // have ended.
            it.play(animTranslateYTop)
                .with(animTranslateYBottom)
                .after(animScaleXTop)
                .after(animScaleYTop)
                .after(animScaleXBottom)
                .after(animScaleYBottom)
            it.start()
        }
    }
}
