package at.privatra.sdk.ui.presentation.extensions

import at.privatra.sdk.ui.business.models.Currency
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Format the amount with local-usual currency format
 *
 * @param amount in main units, converted to small units (amount * 100)
 * @return the amount formatted into the local-usual currency format
 */
internal fun Currency.formatAmount(amount: Float): String? {
    // Conversion rounds to the nearest small unit: 1.999 becomes 200 small units and is shown as 2.00.
    return formatAmount(Math.round(amount * 100.0))
}

internal fun Currency.formatAmount(amount: Int): String? {
    return formatAmount(amount.toLong())
}

/**
 * Format the amount with local-usual currency format
 *
 * @param amount in small units (amount * 100) to avoid rounding issues
 * @return the amount formatted into the local-usual currency format
 */
internal fun Currency.formatAmount(amount: Long): String? {
    // Int.MIN_VALUE is treated as "no amount" and yields null.
    if (amount == Int.MIN_VALUE.toLong()) {
        return null
    }

    var locale = Locale.getDefault()
    // Austrian German is formatted with the German-Germany locale.
    if (locale.language == "de" && locale.country == "AT") {
        locale = Locale(locale.language, "DE", locale.variant)
    }

    val numberFormat = NumberFormat.getCurrencyInstance(locale)

    // don't show decimal digits for amount 0 (and thus not in the currency amount for a value of 0 even if they are set)
    numberFormat.minimumFractionDigits = if (amount == 0L) { 0 } else { 2 }
    numberFormat.maximumFractionDigits = 2
    numberFormat.currency = java.util.Currency.getInstance(currencyCode)
    // A set currencySymbol replaces the symbol the locale would show.
    currencySymbol?.let {
        (numberFormat as? DecimalFormat)?.run {
            decimalFormatSymbols = this.decimalFormatSymbols.apply { currencySymbol = it }
        }
    }

    val smallUnitFactor = 100.0
    // Divides back to main units: 1234 becomes 12.34.
    return numberFormat.format(amount / smallUnitFactor)
}
