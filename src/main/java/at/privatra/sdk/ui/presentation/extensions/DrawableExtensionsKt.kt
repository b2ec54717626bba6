/*
 * Loads images into an ImageView through Glide and tints drawables taken from resources. The
 * string overload splits the URL at its first "?" and hands base and query to
 * GlideUrlWithQueryParameter, so Glide's cache is keyed on the part before the query.
 * getDrawableWithTint resolves the drawable first and then passes it to setTint.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide

fun Glide.loadInto(
    uri: Uri,
    imageView: ImageView,
    action: (() -> Unit)? = null
) {
    Glide
        .with(this.context)
        .load(uri)
        .into(imageView)
}

fun Glide.loadInto(
    url: String?,
    imageView: ImageView,
    action: (() -> Unit)? = null
) {
    val baseUrl: String = url?.substringBefore("?").orEmpty()
    // With no "?" the empty default is returned, so the query is "".
    val query = url?.substringAfter("?", "").orEmpty()
    Glide
        .with(this.context)
        .load(GlideUrlWithQueryParameter(baseUrl, query))
        .into(imageView)
}

fun getDrawableWithTint(
    context: Context,
    @DrawableRes id: Int,
    @ColorRes colorId: Int? = null
): Drawable? {
    val drawable = AppCompatResources.getDrawable(context, id)
    // The tint is applied only when both a color and a drawable exist; a missing drawable comes
    // back as null, untinted.
    if (colorId != null && drawable != null)
        drawable.setTint(context, colorId)
    return drawable
}

fun Drawable.setTint(
    context: Context,
    @ColorRes color: Int
) {
    // The color resource is resolved to a color int through the context before it is applied via
    // the compat wrapper.
    DrawableCompat.setTint(
        DrawableCompat.wrap(this),
        ContextCompat.getColor(context, color)
    )
}
