package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The tutorial from the payment service: its pages and the colours of the page indicator.
 */
@Parcelize
data class BCTutorial(
    val pages: List<BCTutorialPage>,
    val paginationPrimaryColor: Int?,
    val paginationSecondaryColor: Int?
) : Parcelable
