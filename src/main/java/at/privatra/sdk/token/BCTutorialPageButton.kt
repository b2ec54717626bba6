/*
 * A tutorial page button: its title, optional colours and URL, and the action it carries.
 */
package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BCTutorialPageButton(
    val title: String,
    val backgroundColor: Int?,
    val fontColor: Int?,
    val url: String?,
    val action: BCTutorialButtonAction
) : Parcelable
