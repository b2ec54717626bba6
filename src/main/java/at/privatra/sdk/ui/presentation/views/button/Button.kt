/*
 * Builds a MaterialButton for one dialog action. The factory picks a theme style attribute from
 * the action type and stores the action model plus optional color overrides. Nothing is styled
 * until the view is attached to a window; then applyStyle sets the title, the colors, the layout
 * params and the click handler. actionModel must be set before attach, and only createInstance
 * sets it.
 */
package at.privatra.sdk.ui.presentation.views.button

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import at.privatra.sdk.core.BCDisplayUtil
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTint
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.presentation.extensions.setTextColorRes
import com.google.android.material.button.MaterialButton

/**
 * A shorthand class for styling user actions on the privatra UI.
 */
internal class Button @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    /**
     * Stores the [BCUiDialogModel.ActionModel] passed on construction.
     */
    private lateinit var actionModel: BCUiDialogModel.ActionModel

    /**
     * Optional text color override; null means the per-type default resource is used.
     */
    @ColorInt
    private var textColor: Int? = null

    /**
     * Optional background tint override; null means the per-type default resource is used.
     */
    @ColorInt
    private var backgroundTint: Int? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Styling is applied on every attach, so a button that is re-attached gets its text,
        // colors, layout params and listener set again.
        applyStyle()
    }

    /**
     * Applies a styling to this button depending on the [actionModel].
     */
    private fun applyStyle() {

        // The title is taken from the model only here, at attach time, not at construction.
        text = actionModel.title

        // Each type has its own default text color and background tint.
        when (actionModel.type) {
            BCUiDialogModel.ActionModel.Type.PRIMARY -> {
                // A non-null override wins; the elvis branch runs only when the override is null.
                textColor?.let { textColor ->
                    setTextColor(textColor)
                } ?: setTextColorRes(R.color.privatra_white)

                backgroundTint?.let { backgroundTint ->
                    setBackgroundTint(backgroundTint)
                } ?: setBackgroundTintRes(R.color.privatra_blue)
            }
            // ERROR defaults to white text on a light red tint.
            BCUiDialogModel.ActionModel.Type.ERROR -> {
                textColor?.let { textColor ->
                    setTextColor(textColor)
                } ?: setTextColorRes(android.R.color.white)
                backgroundTint?.let { backgroundTint ->
                    setBackgroundTint(backgroundTint)
                } ?: setBackgroundTintRes(R.color.privatra_light_red)
            }
            // CANCEL defaults to blue text on a transparent tint, which matches the text-button
            // style chosen in createInstance.
            BCUiDialogModel.ActionModel.Type.CANCEL -> {
                textColor?.let { textColor ->
                    setTextColor(textColor)
                } ?: setTextColorRes(R.color.privatra_blue)
                backgroundTint?.let { backgroundTint ->
                    setBackgroundTint(backgroundTint)
                } ?: setBackgroundTintRes(android.R.color.transparent)
            }
        }

        // These are LinearLayout params filling the parent's width, and they replace any params
        // set before attach.
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            .apply {
                // Only the top margin is set, 8dp converted to pixels, to space stacked buttons
                // apart.
                setMargins(0, BCDisplayUtil.DPI2PX(context, 8), 0, 0)
            }

        // The action is nullable, so a click does nothing when the model has no action.
        setOnClickListener { actionModel.action?.invoke() }
    }

    companion object {
        /**
         * Factory method for creating [Button] instances.
         * @param context The context to create the instance.
         * @param actionModel action details.
         * @param textColor color for the text (overwrites the default styling).
         * @param backgroundTint color for the background tint (overwrites the default styling).
         */
        fun createInstance(
            context: Context,
            actionModel: BCUiDialogModel.ActionModel,
            @ColorInt textColor: Int? = null,
            @ColorInt backgroundTint: Int? = null
        ): Button {
            // PRIMARY and ERROR share the filled button style attribute, and CANCEL uses the
            // text-button one.
            val style = when (actionModel.type) {
                BCUiDialogModel.ActionModel.Type.PRIMARY -> R.attr.bcuiButton
                BCUiDialogModel.ActionModel.Type.CANCEL -> R.attr.bcuiButtonTextButton
                BCUiDialogModel.ActionModel.Type.ERROR -> R.attr.bcuiButton
            }

            // The style attribute is passed as defStyleAttr, so the theme's style for that
            // attribute supplies the base look.
            return Button(context, null, style).apply {
                this.actionModel = actionModel
                this.textColor = textColor
                this.backgroundTint = backgroundTint
            }
        }
    }
}
