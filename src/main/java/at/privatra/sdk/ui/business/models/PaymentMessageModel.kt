/*
 * Overlay content holding header and footer text plus a revoked flag.
 */
package at.privatra.sdk.ui.business.models

data class PaymentMessageModel(val headerMessage: String, val footerMessage: String, val isRevoked: Boolean) : PaymentOverlayModel()
