package at.privatra.sdk.token

/**
 * Lets the app name the URL of its legal document and read the answer.
 */
interface BCCustomLegalProvider {
    val legalUrl: String

    fun mapLegalUrlResponse(body: String?): BCLegal
}
