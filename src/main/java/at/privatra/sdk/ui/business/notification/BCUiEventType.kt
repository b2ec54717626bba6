package at.privatra.sdk.ui.business.notification

/**
 * ALL events also reach the host app; INTERNAL events stay inside the SDK.
 */
enum class BCUiEventType {
    ALL, INTERNAL
}
