/*
 * Exposes the fields of dialogModel to the fragment and turns the icon resource into a tinted
 * drawable. Every accessor requires dialogModel to be assigned first.
 */
package at.privatra.sdk.ui.features.dialog

import android.app.Application
import android.graphics.drawable.Drawable

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.extensions.getDrawableWithTint
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

/**
 * [ViewModel] containing the BCUiDialogFragment logic.
 *
 * @param context [Application] context.
 */
internal class BCUiDialogViewModel(
    private val context: Application
) : ViewModel() {

    /** Model describing the dialog's content. */
    lateinit var dialogModel: BCUiDialogModel

    /** [ViewRequest] for UI navigation */
    val navigationRequest: ViewRequest<NavigationRequest> = ViewRequestImpl()

    /**
     * Returns null when the model has no icon resource; otherwise the tint resource is passed
     * along as given, even if null.
     */
    fun getIcon(): Drawable? = dialogModel.iconRes?.let {
        getDrawableWithTint(context, it, dialogModel.iconTintColorRes)
    }

    /**
     * A null action list becomes an empty list, so callers can iterate without a null check.
     */
    fun getButtons(): List<BCUiDialogModel.ActionModel> = dialogModel.actions.orEmpty()

    val limitIconSize: Boolean
        get() =  dialogModel.limitIconSize

    fun getMessage(): String? = dialogModel.message

    fun getTitle(): String? = dialogModel.title
}
