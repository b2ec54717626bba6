package at.privatra.sdk.ui.presentation.views.barcode

import androidx.annotation.StyleRes
import at.privatra.sdk.ui.R

/**
 * @param longCode The barcode data
 * @param shortCode The short-code data
 * @param barcodeColor Hex value of the barcode color. If null [R.color.privatra_blue] will be used.
 * @param showPrivatraLogo If set to false, the privatra logo will not be displayed inside the barcode view.
 */
class BarcodeViewModel(
    val longCode: String,
    shortCode: String?,
    val barcodeColor: String?,
    val showPrivatraLogo: Boolean,
) {
    val shortCode = shortCode
    /**
     * This matches the text the view displays. A present short code gets the 48 style, otherwise
     * the long code gets the 24 style.
     */
    @StyleRes
    val barcodeLabelStyle =
        if (shortCode != null) R.style.BCUi_Text_Medium_48_FixedBlue
        else R.style.BCUi_Text_Medium_24_FixedBlue
}
