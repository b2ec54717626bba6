/*
 * Holds the overlay kinds, warning or blocker. byValue compares ignoring case, so "BLOCKER" gives
 * BLOCKER, null gives null, and an unlisted string throws NoSuchElementException.
 */
package at.privatra.sdk.token

////////////////////////////////////////////////////////////////////////////////
// OVERLAY PARAMETER POSSIBLE VALUES (matched ignoring case)
////////////////////////////////////////////////////////////////////////////////
internal enum class BCTokenDtoOverlayType(val value: String) {
    WARNING("warning"),
    BLOCKER("blocker");

    companion object {
        fun byValue(value: String?): BCTokenDtoOverlayType? =
            value?.let { values().first { it.value.equals(value, ignoreCase = true) } }
    }
}
