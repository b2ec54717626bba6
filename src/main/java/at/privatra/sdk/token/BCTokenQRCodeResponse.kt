/*
 * Parses the service's body once, in the constructor, into read-only fields. A null body is read
 * as an empty JSON object, so the optString fields come out empty and activeCardRequired false.
 */
package at.privatra.sdk.token

import at.privatra.sdk.core.network.BCRestResponse
import org.json.JSONObject

/**
 * The payment service's answer to a scanned QR code:
 * {"action":"webview|webview_internal|success|error","webview_url","mini_app_id","active_card_required","title","message"}.
 * An unknown action gives a null action.
 */
class BCTokenQRCodeResponse(response: BCRestResponse) {

    enum class QRCodeAction { WEBVIEW, WEBVIEW_INTERNAL, SUCCESS, ERROR }

    val action: QRCodeAction?
    val webViewUrl: String
    val miniAppId: String?
    val activeCardRequired: Boolean
    val title: String
    val message: String

    init {
        val json = JSONObject(response.responseBody ?: "{}")
        // Compares the action text with the enum names ignoring case, so "WebView_Internal" gives
        // WEBVIEW_INTERNAL.
        action = QRCodeAction.values().firstOrNull { it.name.equals(json.optNullableString("action"), true) }
        webViewUrl = json.optString("webview_url")
        miniAppId = json.optNullableString("mini_app_id")
        activeCardRequired = json.optBoolean("active_card_required", false)
        title = json.optString("title")
        message = json.optString("message")
    }
}
