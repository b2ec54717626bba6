package at.privatra.sdk.token

import org.json.JSONObject

/*
* JSON read by fromJson:
* {
	"title":           "<string>",      // A string describing the title of the overlay (optional)
	"body":            "<string>",      // A String containing the detail of the overlay body (optional)
	"display_strategy": "<valueOfDisplayStrategyType>", // A constraint to display the overlay (optional) - default "immediate"
	"display_strategy_appearance_delay": <int>, // (optional) - default 2000
	"type": "<valueOfTypeStrategyType>", // can be set {"blocker","warning"} the type of the populated overlay (optional)
	"primary_button":     {
	                            "action": "<valueOfActionType>", // action that is triggered on button tap (optional)
	                            "label":  "<string>", // The label for the button (optional)
	                            "target": "<valueOfTargetType>", // The target in which the url should be opened (optional)
	                            "url":     "<string>" // The URL that the action might trigger (optional)
	                        },
	"secondary_button":     {
	                            "action": "<valueOfActionType>", // action that is triggered on button tap (optional)
	                            "label":  "<string>", // The label for the button (optional)
	                            "target": "<valueOfTargetType>", // The target in which the url should be opened (optional)
	                            "url":     "<string>" // The URL that the action might trigger (optional)
	                        }
    }
*
*/

internal data class BCTokenDtoOverlay(
    val title: String?,
    val body: String?,
    val displayStrategy: BCTokenDtoOverlayDisplayStrategy?,
    val displayStrategyAppearanceDelay: Int,
    val type: BCTokenDtoOverlayType?,
    val primaryButton: BCTokenDtoOverlayButton?,
    val secondaryButton: BCTokenDtoOverlayButton?
) {
    companion object {
        private const val TITLE = "title"
        private const val BODY = "body"
        private const val DISPLAY_STRATEGY = "display_strategy"
        private const val DISPLAY_STRATEGY_APPEARANCE_DELAY = "display_strategy_appearance_delay"
        private const val TYPE = "type"
        private const val PRIMARY_BUTTON = "primary_button"
        private const val SECONDARY_BUTTON = "secondary_button"

        /**
         * Null input gives null. Malformed JSON throws JSONException from the JSONObject
         * constructor.
         */
        fun fromJson(json: String?): BCTokenDtoOverlay? {
            if (json == null) {
                return null
            }
            // The return inside apply exits fromJson itself with the built overlay.
            JSONObject(json).apply {
                // An absent delay falls back to 2000, the documented default.
                return BCTokenDtoOverlay(
                    title = optNullableString(TITLE),
                    body = optNullableString(BODY),
                    displayStrategy =
                    if (!isNull(DISPLAY_STRATEGY)) {
                        // A present value must match a display strategy ignoring case. An unknown
                        // value makes byValue throw instead of falling back to IMMEDIATE.
                        BCTokenDtoOverlayDisplayStrategy.byValue(opt(DISPLAY_STRATEGY) as String?)
                    } else {
                        // A missing or JSON-null strategy defaults to IMMEDIATE, the documented
                        // default "immediate".
                        BCTokenDtoOverlayDisplayStrategy.IMMEDIATE
                    },
                    displayStrategyAppearanceDelay = optInt(DISPLAY_STRATEGY_APPEARANCE_DELAY, 2000),
                    type =
                    if (!isNull(TYPE)) {
                        // The type stays null when absent. An unrecognised type string throws from
                        // byValue.
                        BCTokenDtoOverlayType.byValue(optNullableString(TYPE))
                    } else {
                        null
                    },
                    primaryButton =
                    if (!isNull(PRIMARY_BUTTON)) {
                        // Missing or JSON-null buttons stay null without calling
                        // BCTokenDtoOverlayButton.fromJson.
                        BCTokenDtoOverlayButton.fromJson(optNullableString(PRIMARY_BUTTON))
                    } else {
                        null
                    },
                    secondaryButton =
                    if (!isNull(SECONDARY_BUTTON)) {
                        BCTokenDtoOverlayButton.fromJson(optNullableString(SECONDARY_BUTTON))
                    } else {
                        null
                    }
                )
            }
        }
    }
}
