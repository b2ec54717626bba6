/*
 * Public entry point for the bluebuy screen; createInstance passes the optional machine id to the
 * internal implementation.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

abstract class BCUiBluebuyFragment : BCUiNavigationHandler() {

    companion object {
        fun createInstance(machineId: String? = null) = BCUiBluebuyFragmentImpl.createInstance(machineId)
    }

}
