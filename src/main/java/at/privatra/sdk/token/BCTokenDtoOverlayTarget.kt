/*
 * Lists where an overlay button opens its url. byValue matches ignoring case, null gives null, and
 * an unknown string throws.
 */
package at.privatra.sdk.token

internal enum class BCTokenDtoOverlayTarget(val value: String) {
    EXTERNAL_BROWSER("externalBrowser"),
    INTERNAL_BROWSER("internalBrowser"),
    DEEP_LINK("deepLink");

    companion object {
        fun byValue(value: String?): BCTokenDtoOverlayTarget? =
            value?.let { values().first { it.value.equals(value, ignoreCase = true) } }
    }
}
