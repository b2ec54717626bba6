/*
 * Lets a view subscribe to PermissionRequest values, check a permission string for being granted,
 * and be disposed.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

interface PermissionService : Disposable {
    fun subscribePermissionRequest(viewRequest: ViewRequest<PermissionRequest>)
    fun isPermissionGranted(permission: String): Boolean
}
