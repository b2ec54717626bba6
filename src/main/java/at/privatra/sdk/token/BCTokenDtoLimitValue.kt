/*
 * Converts the four amount limits between JSON text and this DTO; a null string gives null, and
 * malformed text throws JSONException.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * The amount limits of a card: per week, day, 4 days and 10 days.
 */
internal data class BCTokenDtoLimitValue(
    val p1w: Int,
    val p1d: Int,
    val p4d: Int,
    val p10d: Int
) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoLimitValue? {
            if (json == null) {
                return null
            }
            JSONObject(json).apply {
                // optInt falls back to 0 for a missing key or a value that is not a number, so
                // toJson later writes all four keys, e.g. {} becomes
                // {"p1w":0,"p1d":0,"p4d":0,"p10d":0}.
                return BCTokenDtoLimitValue(optInt(P1W, 0), optInt(P1D, 0), optInt(P4D, 0), optInt(P10D, 0))
            }
        }

        private const val P1W = "p1w"
        private const val P1D = "p1d"
        private const val P4D = "p4d"
        private const val P10D = "p10d"
    }

    fun toJson(): String {
        return JSONObject().apply {
            put(P1W, p1w)
            put(P1D, p1d)
            put(P4D, p4d)
            put(P10D, p10d)
        }.toString()
    }
}
