/*
 * Starts the first run with the host config pointing at a local port where nothing listens. It
 * then opens a server on that port and checks that the legal screen's Retry fetches the terms.
 */
package at.privatra.sdk.ui.firstrun

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkRule
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PaymentService
import standin.StandInServer
import java.net.ServerSocket

/** Job 3: the first run's legal terms while the payment service doesn't answer. */
@RunWith(RobolectricTestRunner::class)
class LegalTermsTest {
    /**
     * Binding port 0 and closing the socket at once gives a free port that nothing holds, so the
     * SDK's requests to it fail until StandInServer.start binds it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @get:Rule
    val sdk = SdkRule { SdkRule.hostApp("localhost:$port") }

    @Test
    fun withoutTheServiceTheLegalTermsShowTheConnectionErrorAndItsRetryFetchesThem() {
        val activity = sdk.firstRun()
        sdk.tap(activity, "Get started")
        sdk.idleUntil("the connection error", clock = true) { "Retry" in sdk.texts(activity) }
        assertTrue("No connection" in sdk.texts(activity))
        assertNull(BCTokenManager.Instance.get().legal)
        StandInServer.start(port).use { server ->
            server.add(PaymentService(server))
            sdk.tap(activity, "Retry")
            sdk.idleUntil("the legal terms fetched") { BCTokenManager.Instance.get().legal != null }
        }
    }
}
