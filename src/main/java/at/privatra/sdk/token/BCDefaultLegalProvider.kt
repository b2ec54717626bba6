package at.privatra.sdk.token

import org.json.JSONException

/**
 * The SDK's own legal document, used when the app sets no provider.
 */
internal class BCDefaultLegalProvider : BCCustomLegalProvider {
    override val legalUrl = "https://legal.payment.example.com/v1/legal"

    override fun mapLegalUrlResponse(body: String?): BCLegal =
        BCLegal.fromJson(body) ?: throw JSONException("Empty legal document.")
}
