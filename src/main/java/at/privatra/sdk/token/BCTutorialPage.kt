/*
 * One page of a BCTutorial, with optional colours, an image URL and up to two buttons, parcelable
 * through @Parcelize.
 */
package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BCTutorialPage(
    val title: String,
    val titleColor: Int?,
    val message: String,
    val imageUrl: String?,
    val fontColor: Int?,
    val primaryButton: BCTutorialPageButton?,
    val secondaryButton: BCTutorialPageButton?
) : Parcelable
