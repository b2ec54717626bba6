package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCBarcode
import java.util.Date

/**
 * A loaded barcode keeps the date of its first load, from which its expiry is measured.
 */
sealed class BarcodeState

object BarcodeStateNotLoaded : BarcodeState()

object BarcodeStateLoading : BarcodeState()

object BarcodeStateExpired : BarcodeState()

object BarcodeStateError : BarcodeState()

data class BarcodeStateLoaded(val barcode: BCBarcode, val date: Date) : BarcodeState()
