package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One section of the settings menu; the wallet's is identified by the privatra id, a card's by
 * its contract id.
 */
@Parcelize
class BCCardMenuSection(
    val uniqueId: String?,
    val displayName: String? = null,
    val iconUrl: String? = null,
    val items: MutableList<BCCardMenuSectionItem>? = null
) : Parcelable
