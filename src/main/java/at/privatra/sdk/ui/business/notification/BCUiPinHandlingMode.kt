package at.privatra.sdk.ui.business.notification

/**
 * DEFAULT lets the SDK show its own PIN views; in the other modes the host app creates or
 * verifies the PIN. Stored by ordinal, so the order stays.
 */
enum class BCUiPinHandlingMode {
    DEFAULT, PINCREATEDBYAPP, PINVERIFIEDBYAPP
}
