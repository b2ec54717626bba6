/*
 * Lists the actions a tutorial button can trigger. byValue matches ignoring case, so "Skip" gives
 * SKIP, null gives null, and unknown strings throw.
 */
package at.privatra.sdk.token

internal enum class BCTokenDtoTutorialButtonAction(val value: String) {
    EXTERNAL_BROWSER("externalBrowser"),
    INTERNAL_BROWSER("internalBrowser"),
    SKIP("skip"),
    CONTINUE("continue"),
    ONBOARDING("onboarding"),
    RESTART("restart");

    companion object {
        fun byValue(value: String?) = value?.let { nnValue ->
            BCTokenDtoTutorialButtonAction.values().first { it.value.equals(nnValue, true) }
        }
    }
}
