package at.privatra.sdk.ui.scan

import android.Manifest
import android.content.Intent
import android.os.Message
import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Handler

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val sdk = SdkRule()

    /** What the camera's decoder thread does with frames showing this QR code: the view's zxing decoder reads them (its mixed
     *  scan alternates inverted and plain frames) and the first result goes to the view's handler. */
    private fun showToCamera(preview: DecoratedBarcodeView, text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val frame = ByteArray(300 * 300) { if (matrix[it % 300, it / 300]) 0 else 255.toByte() }
        val decoder = preview.barcodeView.decoderFactory.createDecoder(mapOf<com.google.zxing.DecodeHintType, Any>())
        val result = (1..2).firstNotNullOf { decoder.decode(PlanarYUVLuminanceSource(frame, 300, 300, 0, 0, 300, 300, false)) }
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(preview.barcodeView) as Handler
        handler.sendMessage(Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null)))
    }

    @Test
    fun aScannedMerchantCodeIsPostedAndItsPageOpens() {
        val (activity) = sdk.unlockedWallet("Card 1")
        activity.findViewById<View>(R.id.iconScanCode).performClick()
        sdk.idleUntil("the camera's explanation") { sdk.click(activity, "Continue") }
        sdk.idleUntil("the camera permission prompt") { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity
        shadowOf(sdk.app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        var scan: BCUiScanFragment? = null
        sdk.idleUntil("the scan screen") { scan = sdk.payment(activity)?.childFragmentManager?.primaryNavigationFragment as? BCUiScanFragment; scan?.isResumed == true }
        val code = sdk.payments.merchantQrCode("Shop")
        showToCamera(scan!!.requireView().findViewById(R.id.preview), code)
        var opened: Intent? = null
        sdk.idleUntil("the merchant's page") { opened = shadowOf(activity).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("/merchants/Shop/pay", opened!!.data!!.path)
    }
}
