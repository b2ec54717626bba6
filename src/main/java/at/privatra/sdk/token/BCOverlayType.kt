/*
 * Kinds of overlay, kept in BCOverlay.type, which may be null.
 */
package at.privatra.sdk.token

enum class BCOverlayType {
    WARNING, BLOCKER
}
