/*
 * Maps overlay button action strings to entries ignoring case. byValue gives null for null and
 * throws when nothing matches.
 */
package at.privatra.sdk.token

internal enum class BCTokenDtoOverlayAction(val value: String) {
    HIDE("hide"),
    ONBOARD("onboard"),
    OPEN_URL("openUrl");

    companion object {
        fun byValue(value: String?): BCTokenDtoOverlayAction? =
            value?.let { values().first { it.value.equals(value, ignoreCase = true) } }
    }
}
