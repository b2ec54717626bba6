/*
 * Checks the payment screen's card pager against the payment service. Every page's barcode image
 * must decode as CODE_128 to one of its card's barcodes. A card issued after unlock must get its
 * own page after a card reload, and an expired barcode must be fetched again through the PIN. The
 * helpers at the end find the pager, the current page's cell and its BarcodeView, and decode the
 * bitmap with ZXing, so the tests check what is drawn rather than view-model state.
 */
package at.privatra.sdk.ui.payment

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import android.widget.ImageView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The payment screen's card pager and cells: the service's cards, each with its barcode. */
@RunWith(RobolectricTestRunner::class)
class CardBarcodeTest {
    @get:Rule val sdk = SdkRule()

    @Test
    fun thePagerShowsEachCardsBarcodeAsCode128AndAddsThePageOfACardIssuedMeanwhile() {
        val (activity, cards) = sdk.unlockedWallet("Main account", "Savings")
        // issued while the pager shows two: the app's next card sync (as a closed sheet asks for) adds its page and turns to it
        val issued = sdk.payments.addCard(sdk.payments.wallets().single(), "Travel")
        // Called directly on the repository held by Koin instead of through a screen action.
        InjectionModules.koinApplication.koin.get<CardRepository>().reloadCards()
        sdk.idleUntil("its page") { activity.pager()?.adapter?.itemCount == 3 }
        // Walks the three cards from last to first: the pager has turned to the new card at
        // position 2, and each back button press must bring the next gate's position one page
        // left.
        for ((position, card) in (cards + issued).withIndex().reversed()) {
            sdk.idleUntil("the barcode of $card") { activity.pagerPosition() == position && activity.barcodeView()?.viewModel != null }
            val barcode = activity.barcodeView()!!.decoded()
            assertEquals(BarcodeFormat.CODE_128, barcode.barcodeFormat)
            assertTrue(barcode.text in sdk.payments.barcodes(card))
            activity.findViewById<View>(R.id.backButton).performClick()
        }
    }

    @Test
    fun anExpiredBarcodeIsReloadedThroughThePin() {
        val (activity, cards) = sdk.unlockedWallet("Main account")
        // the barcode was loaded 5 minutes ago: the next expiry check finds it expired
        val model = (InjectionModules.koinApplication.koin.get<CardRepository>() as CardRepositoryImpl).cardModels.value!![cards[0]]!!
        // Back-dates the load by 5 × 60,000 ms = 300,000 ms. barcodeState is replaced with a copy,
        // and the cast throws if the barcode is not in its loaded state.
        model.barcodeState = (model.barcodeState as BarcodeStateLoaded).copy(date = Date(System.currentTimeMillis() - 5 * 60_000))
        val reload = activity.findViewById<View>(R.id.cardInfoView).findViewById<TextView>(R.id.button)
        sdk.idleUntil("the expired notice") { reload.isShown }
        assertEquals(activity.getString(R.string.bcui_cardcell_bluecodeexpired_button), reload.text)
        reload.performClick()
        // The reload asks for the PIN, and after it the tutorial is skipped before the card's
        // barcode shows again.
        sdk.typePin(activity, "1234")
        sdk.skipTutorial(activity)
        sdk.idleUntil("the barcode again") { activity.barcodeView()?.isShown == true }
        assertTrue(activity.barcodeView()!!.decoded().text in sdk.payments.barcodes(cards[0]))
    }
}

/**
 * Null when the card container or its view pager is not in the layout.
 */
internal fun Activity.pager(): ViewPager2? = findViewById<View>(R.id.cardContainer)?.findViewById(R.id.viewPager)

internal fun Activity.pagerPosition() = pager()?.currentItem

/** The card pager's current page. */
internal fun Activity.currentCell(): View? {
    val pager = pager() ?: return null
    // ViewPager2 keeps its pages in a RecyclerView as its first child; the holder for currentItem
    // is null until that page is laid out.
    return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView
}

internal fun Activity.barcodeView(): BarcodeView? = currentCell()?.findViewById(R.id.barcodeView)

/** Reads the barcode that the view draws. */
internal fun BarcodeView.decoded(): Result {
    val bitmap = (findViewById<ImageView>(R.id.barcode).drawable as BitmapDrawable).bitmap
    // ARGB ints, row by row, with a stride equal to the width.
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Below, ushr 24 takes the alpha byte, and each fully transparent pixel becomes -1, which is
    // 0xFFFFFFFF, opaque white; every other pixel keeps its colour.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // bars on transparent: the spaces read as white
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, IntArray(pixels.size) { if (pixels[it] ushr 24 == 0) -1 else pixels[it] })
    // PURE_BARCODE tells ZXing that the image holds only the barcode, and decode throws
    // NotFoundException when it finds none.
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true))
}

