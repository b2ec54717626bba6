/*
 * Turns permission requests that arrive on a ViewRequest stream into Android runtime permission
 * prompts for the given fragment. Each request is handled on the main thread. Granted and blank
 * permissions are filtered out first. The callback then gets GRANTED or ASK_PERMISSION_RATIONALE
 * right away, or the remaining permissions go to the system dialog. The dialog's answer comes back
 * through the launcher registered at construction and is reported to the most recently stored
 * request, and disposing stops listening for new requests.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

class PermissionServiceImpl(
    private val fragment: Fragment? = null
) : PermissionService {

    /**
     * Holds only the last request that reached the permission check; a newer one replaces it, so a
     * dialog answer goes to the newest callback.
     */
    private var pendingRequest: PermissionRequest? = null
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Registered while this object is built, so it must be constructed while the fragment can
     * still register result callbacks; null when no fragment was given, in which case nothing is
     * launched.
     */
    private val resultLauncher: ActivityResultLauncher<Array<String>>? =
        fragment?.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()) { permissionMap ->
            handlePermissionResults(permissionMap)
        }

    /**
     * Only the not-granted permissions are launched. Blank entries are dropped.
     */
    private fun handlePermissionRequest(request: PermissionRequest) {
        Timber.d("Permission request $request was received")

        // Without a fragment attached to an activity, the request is dropped and its callback is
        // never called.
        val context = fragment?.activity ?: return
        pendingRequest = request

        //Check if permission is already granted. Blank permissions are not checked, they are treated as granted
        val notGrantedPermissions = request.permissions.filterNot { permission -> permission.isBlank() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED }

        when {
            //All permissions granted
            notGrantedPermissions.isEmpty() -> {
                // Example: permissions A (granted), blank, B (missing) leave only B, so this
                // branch is skipped; if B is granted too, GRANTED is reported even when a
                // rationale was asked for.
                request.result.invoke(PermissionRequest.PermissionResult.GRANTED)
            }
            //Rationale is required
            request.askPermissionRationale -> {
                // The rationale flag only matters when something is still missing; the caller is
                // told to explain instead of the dialog being shown.
                request.result.invoke(PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE)
            }
            else -> {
                //Initiate the request to get required permissions
                resultLauncher?.launch(notGrantedPermissions.toTypedArray())
            }
        }
    }

    private fun handlePermissionResults(permissionMap: Map<String, Boolean>) {
        // GRANTED only if every entry in the answer is true, and an empty answer map also counts
        // as GRANTED; any false entry gives DENIED.
        if (permissionMap.values.filter { it }.size == permissionMap.size) {
            pendingRequest?.result?.invoke(PermissionRequest.PermissionResult.GRANTED)
        } else {
            pendingRequest?.result?.invoke(PermissionRequest.PermissionResult.DENIED)
        }
    }

    override fun isPermissionGranted(permission: String): Boolean {
        // Returns false when there is no fragment or it is not attached to an activity.
        val context = fragment?.activity?.applicationContext ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun subscribePermissionRequest(viewRequest: ViewRequest<PermissionRequest>) {
        // Requests are handled on the main thread, where the permission check and the launcher
        // run.
        disposables.add(viewRequest.notifications
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { request ->
                handlePermissionRequest(request)
            }
        )
    }

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposables.isDisposed()
    }
}
