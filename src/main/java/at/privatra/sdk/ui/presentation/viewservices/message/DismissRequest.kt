package at.privatra.sdk.ui.presentation.viewservices.message

/**
 * Closes the message dialog that is shown, if any.
 */
object DismissRequest : MessageRequest()
