/*
 * Creates the dialog view model from the `Application` registered in the container; the call fails
 * if no `Application` has been bound.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DialogViewModelFactory : (Scope, ParametersHolder) -> BCUiDialogViewModel {
    override fun invoke(factory: Scope, parameters: ParametersHolder): BCUiDialogViewModel {
        return BCUiDialogViewModel(factory.get<Application>())
    }
}
