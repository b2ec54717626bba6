/*
 * Hands Koin the object returned by BCBluetoothManager.Instance.get() instead of building one, and
 * ignores both the scope and any injection parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.bluetooth.BCBluetoothManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluetoothManagerDefinition : Function2<Scope, ParametersHolder, BCBluetoothManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCBluetoothManager {
        return BCBluetoothManager.Instance.get()
    }
}
