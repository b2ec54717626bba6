/*
 * Actions an overlay button can name, one per button.
 */
package at.privatra.sdk.token

enum class BCOverlayAction {
    HIDE, ONBOARD, OPEN_URL, CUSTOM
}
