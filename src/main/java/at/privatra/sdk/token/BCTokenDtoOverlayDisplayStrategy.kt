/*
 * Lists when an overlay may appear. byValue matches ignoring case, returns null for null and
 * throws NoSuchElementException if nothing matches.
 */
package at.privatra.sdk.token

internal enum class BCTokenDtoOverlayDisplayStrategy(val value: String) {
    ICON("icon"),
    IMMEDIATE("immediate"),
    PAYMENT_SUCCESS("paymentSuccess"),
    ;

    companion object {
        fun byValue(value: String?) = value?.let { nnValue ->
            BCTokenDtoOverlayDisplayStrategy.values().first { it.value.equals(nnValue, true) }
        }
    }
}
