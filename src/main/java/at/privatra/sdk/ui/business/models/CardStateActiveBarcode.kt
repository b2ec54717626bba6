/*
 * Active-barcode state: a required long code, plus optional short code, colour and logo flag
 * (shown by default).
 */
package at.privatra.sdk.ui.business.models

data class CardStateActiveBarcode(
    val longCode: String,
    val shortCode: String? = null,
    val barcodeColor: String? = null,
    val showPrivatraLogo: Boolean = true
) : CardState()
