/*
 * Holds a chooser entry's title and optional image URL, passable between Android components as a
 * Parcelable.
 */
package at.privatra.sdk.ui.business.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parceling code from the two constructor properties.
 */
@Parcelize
data class GenericChooserModel(val title: String, val imageUrl: String? = null) : Parcelable
