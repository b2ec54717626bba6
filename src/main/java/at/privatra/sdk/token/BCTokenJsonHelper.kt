package at.privatra.sdk.token

import org.json.JSONObject

/** The string under key, or null where it is missing or JSON null. */
internal fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else getString(key)

internal fun getNullableString(json: JSONObject, key: String): String? = json.optNullableString(key)
