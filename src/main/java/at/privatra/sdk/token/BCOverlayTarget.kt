/*
 * Where an overlay button's url opens, held in BCOverlayButton.target.
 */
package at.privatra.sdk.token

enum class BCOverlayTarget {
    EXTERNAL_BROWSER, INTERNAL_BROWSER, DEEP_LINK
}
