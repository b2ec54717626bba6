/*
 * Tests the QR scanner that the payment screen's VAS page opens. askScanner calls the page's
 * bridge and, where asked to, taps through the camera explanation and answers the permission
 * request. showToCamera encodes a QR code as a grayscale frame and decodes it with the scanner's
 * own zxing decoder. It then hands the result to the barcode view's handler, as the decoder thread
 * does. The tests check which activity starts, which dialog shows, and when the scan fragment goes
 * away.
 */
package at.privatra.sdk.ui.scan

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Message
import android.webkit.WebView
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The QR scan from the payment screen's header: the camera permission, zxing's decoding, the service's answer. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val sdk = SdkRule()

    /**
     * The scanner is the primary navigation fragment among the payment fragment's children, and
     * this returns null when either is absent.
     */
    private fun scanner(activity: HostActivity) = sdk.payment(activity)?.childFragmentManager?.primaryNavigationFragment as? BCUiScanFragment

    /** The payment screen's VAS page asks for the scanner (the card header's scan icon shows only in a user-scan app); where the
     *  system asks, explains and grants or denies the camera. */
    private fun askScanner(activity: HostActivity, grant: Boolean? = null) {
        // The last requested permission before the call, compared by identity below to spot a new
        // request.
        val before = shadowOf(activity).lastRequestedPermission
        (shadowOf(sdk.views(activity).filterIsInstance<WebView>().single()).getJavascriptInterface("privatra") as VasWebViewJSBridge).native_bc_scan_code()
        // With grant null the caller handles what follows, as when the camera is already granted.
        if (grant == null) return
        // The wait holds until a Continue button is there to click.
        sdk.idleUntil("the camera's explanation") { sdk.click(activity, "Continue") }
        sdk.idleUntil("the camera permission prompt") { shadowOf(activity).lastRequestedPermission !== before }
        val asked = shadowOf(activity).lastRequestedPermission
        // This drains the started-activity queue, so later checks of nextStartedActivity see only
        // later starts.
        shadowOf(activity).nextStartedActivity
        // Granting in the app's shadow lets later permission checks pass. The result is then
        // reported as the system would: 0 means granted and -1 means denied.
        if (grant) shadowOf(sdk.app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(if (grant) 0 else -1))
    }

    /** What the camera's decoder thread does with frames showing this QR code: the view's zxing decoder reads them (its mixed
     *  scan alternates inverted and plain frames) and the first result goes to the view's handler. */
    private fun showToCamera(activity: HostActivity, text: String) {
        sdk.idleUntil("the scan screen") { scanner(activity)?.isResumed == true }
        val preview = scanner(activity)!!.requireView().findViewById<DecoratedBarcodeView>(R.id.preview)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Index it maps to column it % 300 and row it / 300, so it = 301 is column 1, row 1. Dark
        // modules become luminance 0 and light ones 255, filling the Y plane of a 300 by 300
        // frame.
        val frame = ByteArray(300 * 300) { if (matrix[it % 300, it / 300]) 0 else 255.toByte() }
        val decoder = preview.barcodeView.decoderFactory.createDecoder(mapOf<DecodeHintType, Any>())
        // Up to two frames are decoded, since the mixed scan alternates inverted and plain frames.
        // firstNotNullOf throws if neither frame decodes.
        val result = (1..2).firstNotNullOf { decoder.decode(PlanarYUVLuminanceSource(frame, 300, 300, 0, 0, 300, 300, false)) }
        // Reflection reaches BarcodeView's private resultHandler field.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(preview.barcodeView) as Handler
        // The message carries zxing's decode-succeeded id and the result, without a source frame.
        handler.sendMessage(Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null)))
    }

    @Test
    fun aScannedMerchantCodeIsPostedAndItsPageOpens() {
        val (activity) = sdk.unlockedWallet("Card 1")
        askScanner(activity, grant = true)
        showToCamera(activity, sdk.payments.merchantQrCode("Shop"))
        var opened: Intent? = null
        // The wait polls until some activity is started, and keeps the intent it finds.
        sdk.idleUntil("the merchant's page") { opened = shadowOf(activity).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The path names the merchant from the scanned code, "Shop".
        assertEquals("/merchants/Shop/pay", opened!!.data!!.path)
        sdk.idleUntil("back on the payment screen") { scanner(activity) == null }
    }

    @Test
    fun withoutTheCameraNoScannerOpensAndOnceRefusedTheSystemAsksAgain() {
        val (activity) = sdk.unlockedWallet("Card 1")
        askScanner(activity, grant = false)
        sdk.idleUntil("the denial handled") { true }
        assertNull(scanner(activity))
        // With the rationale flag set, the second request shows the explanation and the prompt
        // again, and this time the scanner opens.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        askScanner(activity, grant = true)
        sdk.idleUntil("the scan screen") { scanner(activity)?.isResumed == true }
    }

    @Test
    fun anUnknownCodeGetsTheServicesAnswerCancelClosesAndWithoutNetworkTheNoConnectionDialog() {
        val (activity) = sdk.unlockedWallet("Card 1")
        shadowOf(sdk.app).grantPermissions(Manifest.permission.CAMERA)
        askScanner(activity)
        // The URL names no merchant, and the service answers with the "Unknown QR code" dialog.
        showToCamera(activity, "https://example.com/not-a-merchant")
        sdk.idleUntil("the service's answer") { sdk.shown(activity, "Unknown QR code") != null }
        sdk.click(activity, "Continue")
        sdk.idleUntil("the dialog closed") { sdk.shown(activity, "Unknown QR code") == null }

        askScanner(activity)
        sdk.idleUntil("the scan screen") { scanner(activity)?.isResumed == true }
        sdk.click(activity, "Cancel")
        sdk.idleUntil("back on the payment screen") { scanner(activity) == null }

        // With no active network, the scanned merchant code leads to the no-connection dialog,
        // which its Close button dismisses.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        askScanner(activity)
        showToCamera(activity, sdk.payments.merchantQrCode("Shop"))
        sdk.idleUntil("the no-connection dialog") { sdk.click(activity, "Close") }
    }
}
