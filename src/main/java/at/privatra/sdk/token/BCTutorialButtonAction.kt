/*
 * The kind of action a BCTutorialPageButton carries in its action field.
 */
package at.privatra.sdk.token

enum class BCTutorialButtonAction {
    EXTERNAL_BROWSER, INTERNAL_BROWSER, SKIP, CONTINUE, ONBOARDING, RESTART
}
