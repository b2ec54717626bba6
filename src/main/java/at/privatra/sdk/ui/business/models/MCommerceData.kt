/*
 * Reads an m-commerce URL's query parameters and, when a flow ends, opens the matching callback
 * URL and locks the token manager. Each finishWith method builds its URI from x-cancel, x-error or
 * x-success, appending encoded result parameters after "?" or "&" depending on whether the
 * callback already has a query, then hands it to launchAndLock. requestType classifies the request
 * from the URL host and the code parameter.
 */
package at.privatra.sdk.ui.business.models

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager

/**
 * urlScheme query parameters: code, mcomToken, merchant, displayName, price, currency,
 * x-success, x-error, x-cancel
 */
class MCommerceData(val urlScheme: Uri) {

    val code: String? = urlScheme.getQueryParameter("code")
    val token: String? = urlScheme.getQueryParameter("mcomToken")
    val merchant: String? = urlScheme.getQueryParameter("merchant")
    val displayName: String? = urlScheme.getQueryParameter("displayName")
    val price: String? = urlScheme.getQueryParameter("price")
    val currencyCode: String? = urlScheme.getQueryParameter("currency")

    val xSuccess: String? = urlScheme.getQueryParameter("x-success")
    val xError: String? = urlScheme.getQueryParameter("x-error")
    val xCancel: String? = urlScheme.getQueryParameter("x-cancel")

    private fun launchAndLock(activity: Activity, uri: Uri?) {
        // The lock runs on every path: after the launch attempt, even when no app handles the
        // intent and the exception is swallowed, and also when uri is null.
        uri?.let {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
            }
            BCTokenManager.Instance.get().lock()
        } ?: BCTokenManager.Instance.get().lock()
    }

    fun finishWithCancel(activity: Activity) {
        // The cancel URL is opened as given, with no result parameters appended.
        val uri = if (xCancel == null) null else Uri.parse("$xCancel")
        launchAndLock(activity, uri)
    }

    fun finishWithError(activity: Activity, error: BCTokenException) {
        // method for continue with external app
        val uri = if (xError == null) {
            null
        } else {
            val urlBuilder = StringBuilder(xError)
            if (error.message != null) {
                // errorCode carries the exception message; if the message is null, the bare
                // x-error URL is opened.
                urlBuilder.append(if (xError.contains('?')) "&" else "?")
                    .append("errorCode=").append(Uri.encode(error.message))
            }
            Uri.parse("$urlBuilder")
        }
        launchAndLock(activity, uri)
    }

    fun finishWithSuccess(activity: Activity, token: String, barcode: String) {
        // method for continue with external app
        val uri = if (xSuccess == null) {
            null
        } else {
            val urlBuilder = StringBuilder(xSuccess)
            val separator = if (xSuccess.contains('?')) "&" else "?"

            if (!TextUtils.isEmpty(token)) {
                urlBuilder.append(separator)
                    .append("token=")
                    .append(Uri.encode(token))
            }

            if (!TextUtils.isEmpty(barcode)) {
                urlBuilder.append(if (TextUtils.isEmpty(token)) separator else "&")
                    .append("barcode=")
                    .append(Uri.encode(barcode))
            }
            Uri.parse("$urlBuilder")
        }
        launchAndLock(activity, uri)
    }

    enum class RequestType {
        BARCODE_REQUEST,
        PAYMENT_REQUEST,
        VAS_REQUEST
    }

    /**
     * Host "vas-request"       VAS Request
     * no or blank code         Barcode Request
     * otherwise                Payment Request
     */
    val requestType: RequestType
        get() = when {
            // The host is checked first, so a vas-request URL counts as VAS even when it carries a
            // code.
            urlScheme.host == "vas-request" -> RequestType.VAS_REQUEST
            code.isNullOrBlank() -> RequestType.BARCODE_REQUEST
            else -> RequestType.PAYMENT_REQUEST
        }

    companion object {
        val ERROR_NO_ACTIVE_CARD = BCTokenException("NO_ACTIVE_CARD")
    }
}
