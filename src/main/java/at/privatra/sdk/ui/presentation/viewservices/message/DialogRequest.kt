/*
 * Message request carrying the dialog model that MessageServiceImpl shows in a MessageDialog.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import at.privatra.sdk.ui.business.models.BCUiDialogModel

class DialogRequest(val model: BCUiDialogModel) : MessageRequest()
