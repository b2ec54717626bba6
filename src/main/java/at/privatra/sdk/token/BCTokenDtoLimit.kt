/*
 * Converts a card's limits between JSON text and this DTO, handing the value and velocity objects
 * to their own classes' fromJson and toJson, which take and return strings.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * A card's limits: {"value": {...}, "velocity": {...}, "per_tx": <int>}.
 */
internal data class BCTokenDtoLimit(
    val value: BCTokenDtoLimitValue?,
    val velocity: BCTokenDtoLimitVelocity?,
    val per_tx: Int
) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoLimit? {
            if (json == null) {
                return null
            }
            JSONObject(json).apply {
                // Missing value or velocity objects become null fields, and a missing per_tx
                // becomes 0.
                return BCTokenDtoLimit(
                    value = BCTokenDtoLimitValue.fromJson(optJSONObject(VALUE)?.toString()),
                    velocity = BCTokenDtoLimitVelocity.fromJson(optJSONObject(VELOCITY)?.toString()),
                    per_tx = optInt(PER_TX, 0)
                )
            }
        }

        private const val VALUE = "value"
        private const val VELOCITY = "velocity"
        private const val PER_TX = "per_tx"
    }

    fun toJson(): String {
        return JSONObject().apply {
            value?.let { put(VALUE, JSONObject(it.toJson())) }
            velocity?.let { put(VELOCITY, JSONObject(it.toJson())) }
            // per_tx is always written while null parts are left out, so a round trip turns an
            // absent per_tx into an explicit 0.
            put(PER_TX, per_tx)
        }.toString()
    }
}
