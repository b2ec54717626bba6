/*
 * Builds an overlay button from JSON text. Label and url are read as optional strings, while
 * action and target go through their enums' byValue lookups. An absent or JSON-null action or
 * target gives null without any lookup.
 */
package at.privatra.sdk.token

import org.json.JSONObject

internal data class BCTokenDtoOverlayButton(
    val label: String?,
    val action: BCTokenDtoOverlayAction?,
    val url: String?,
    val target: BCTokenDtoOverlayTarget?
) {
    companion object {
        private const val LABEL = "label"
        private const val ACTION = "action"
        private const val URL = "url"
        private const val TARGET = "target"

        fun fromJson(json: String?): BCTokenDtoOverlayButton? {
            if (json == null) {
                return null
            }
            JSONObject(json).apply {
                return BCTokenDtoOverlayButton(
                    label = optNullableString(LABEL),
                    action =
                    if (!isNull(ACTION)) {
                        // An unknown action string makes byValue throw NoSuchElementException, and
                        // fromJson does not catch it, so the whole parse fails.
                        BCTokenDtoOverlayAction.byValue(optNullableString(ACTION))
                    } else {
                        null
                    },
                    url = optNullableString(URL),
                    target =
                    if (!isNull(TARGET)) {
                        BCTokenDtoOverlayTarget.byValue(optNullableString(TARGET))
                    } else {
                        null
                    }
                )
            }
        }
    }
}
