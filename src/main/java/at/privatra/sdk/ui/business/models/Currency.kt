/*
 * Currency code defaulting to EUR, optional symbol, and ERROR_AMOUNT set to Int.MIN_VALUE.
 */
package at.privatra.sdk.ui.business.models

data class Currency(val currencyCode: String = "EUR", val currencySymbol: String? = null) {
    companion object {
        const val ERROR_AMOUNT = Int.MIN_VALUE
    }
}
