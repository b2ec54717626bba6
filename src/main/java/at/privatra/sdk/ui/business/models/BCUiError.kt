package at.privatra.sdk.ui.business.models

import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.token.BCTokenNoNetworkException
import java.util.concurrent.TimeoutException

/**
 * Errors shown to the user. Each case is one object, matched by identity; only the generic error
 * carries a message of its own.
 */
sealed class BCUiError(message: String? = null) : Exception(message)

object BCUiNoVendingMachineConnectedError : BCUiError()

object BCUiBluetoothNotAvailableError : BCUiError()

object BCUiBluebuyNotSupportedError : BCUiError()

object BCUiVendingMachineNotFoundError : BCUiError()

object BCUiHttpError : BCUiError()

object BCUiMCommerceError : BCUiError()

object BCUiCameraPermissionError : BCUiError()

object BCUiLocationPermissionError : BCUiError()

object BCUiBluetoothPermissionError : BCUiError()

object BCUiNoPayableAccountsError : BCUiError()

object BCUiNetworkError : BCUiError()

class BCUiGenericError(message: String?) : BCUiError(message)

/**
 * A timeout, also one wrapped by a blocking Rx call, means the vending machine did not connect.
 */
fun Exception.map(): BCUiError = when {
    this is BCUiError -> this
    this is BCTokenNoNetworkException -> BCUiNetworkError
    this is TimeoutException || cause is TimeoutException -> BCUiNoVendingMachineConnectedError
    this is BCRestHttpRequestException -> BCUiHttpError
    else -> BCUiGenericError(message)
}
