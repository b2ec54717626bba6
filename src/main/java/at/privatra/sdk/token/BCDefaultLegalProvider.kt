package at.privatra.sdk.token

import org.json.JSONException

/**
 * The SDK's own legal document, from the payment service's host, used when the app sets no provider.
 */
internal class BCDefaultLegalProvider(override val legalUrl: String) : BCCustomLegalProvider {

    override fun mapLegalUrlResponse(body: String?): BCLegal =
        BCLegal.fromJson(body) ?: throw JSONException("Empty legal document.")
}
