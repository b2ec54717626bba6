package example

import android.app.Application
import android.content.pm.PackageManager
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig

/** The example host app: the SDK in STAGING, at the endpoint that the manifest names. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        BCUiSdk.initialize(this, BCUiConfig(BCUiEnvironment.STAGING, sdkHost = packageName, appScheme = "example",
            stagingEndpoint = metaData.getString("example.stagingEndpoint")))
    }
}
