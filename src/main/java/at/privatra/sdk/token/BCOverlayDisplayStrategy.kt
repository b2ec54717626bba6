/*
 * When an overlay appears; BCOverlay's app-built constructor always picks IMMEDIATE.
 */
package at.privatra.sdk.token

enum class BCOverlayDisplayStrategy {
    ICON, IMMEDIATE, PAYMENT_SUCCESS
}
