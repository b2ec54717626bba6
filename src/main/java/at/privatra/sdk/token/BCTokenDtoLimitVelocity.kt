/*
 * Converts a per-hour and per-day payment limit pair to and from a JSON object string, and
 * fromJson reads the same two keys that toJson writes.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * The velocity limit definition: allowed token payments per hour and per day
 */
internal data class BCTokenDtoLimitVelocity(
    val p1h: Int,
    val p1d: Int
) {
    companion object {
        /**
         * Null input gives null, and a missing or non-numeric key reads as 0. Malformed text makes
         * the JSONObject constructor throw JSONException.
         */
        fun fromJson(json:String?): BCTokenDtoLimitVelocity? {
            if (json == null) {
                return null
            }
            JSONObject(json).apply {
                return BCTokenDtoLimitVelocity(
                    p1h = optInt(PER_HOUR_LIMIT, 0),
                    p1d = optInt(PER_DAY_LIMIT, 0),
                )
            }
        }

        private const val PER_HOUR_LIMIT = "p1h"
        private const val PER_DAY_LIMIT = "p1d"
    }

    fun toJson(): String {
        return JSONObject().apply {
            put(PER_HOUR_LIMIT, p1h)
            put(PER_DAY_LIMIT, p1d)
        }.toString()
    }
}
