/*
 * Sealed base that PaymentModel and PaymentMessageModel extend, so a when over overlay content can
 * be exhaustive.
 */
package at.privatra.sdk.ui.business.models

sealed class PaymentOverlayModel
