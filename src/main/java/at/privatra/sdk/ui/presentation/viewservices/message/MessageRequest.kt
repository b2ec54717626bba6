/*
 * Sealed root of message requests; MessageServiceImpl's when branches on its subclasses.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

sealed class MessageRequest
