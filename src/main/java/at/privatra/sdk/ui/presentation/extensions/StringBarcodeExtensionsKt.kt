/*
 * Renders a string as a barcode bitmap with ZXing, drawing set modules in the given color and
 * leaving the rest transparent, and groups text into blocks of four. A non-positive size, or any
 * exception during encoding, yields null, and exceptions are logged.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.util.EnumMap
import timber.log.Timber

@Suppress("TooGenericExceptionCaught")
fun String.generateBarcodeBitmap(
    format: BarcodeFormat,
    width: Int,
    height: Int,
    color: Int
): Bitmap? {
    try {
        if (width > 0 && height > 0) {
            // Text whose characters all lie within 0..0xFF is encoded without hints; any other
            // text requests UTF-8 as the character set.
            val charset = if (all { it <= 0xFF.toChar() }) null else "UTF-8"
            val hints = charset?.let {
                EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                    put(EncodeHintType.CHARACTER_SET, it)
                }
            }
            val rawBitmapData = MultiFormatWriter().encode(this, format, width, height, hints)

            val imageWidth = rawBitmapData.width
            // Trim empty columns on both sides, probed on row 1
            val leftPadding = (0 until imageWidth).firstOrNull { rawBitmapData.get(it, 1) } ?: 0
            val rightPadding = (imageWidth - 1 downTo 1).firstOrNull { rawBitmapData.get(it, 1) }
                ?.let { imageWidth - 1 - it } ?: 0
            val realImageWidth = imageWidth - leftPadding - rightPadding
            val realImageHeight = rawBitmapData.height
            val realImagePixels = IntArray(realImageWidth * realImageHeight)
            for (imageHeight in 0 until realImageHeight) {
                for (realImageX in 0 until realImageWidth) {
                    val realImageOffset = imageHeight * realImageWidth
                    // Pixels are stored row by row at y * realImageWidth + x, which matches the
                    // stride given to setPixels.
                    realImagePixels[realImageOffset + realImageX] =
                        if (rawBitmapData.get(realImageX + leftPadding, imageHeight)) color else Color.TRANSPARENT
                }
            }

            val bitmap = Bitmap.createBitmap(realImageWidth, realImageHeight, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(realImagePixels, 0 /* offset */, realImageWidth, 0 /* x */, 0 /* y */, realImageWidth, realImageHeight)
            return bitmap
        }
    } catch (e: Exception) {
        Timber.e(e, "Failed to generate barcode bitmap.")
    }
    return null
}

/**
 * Example: "1234567890" becomes "1234 5678 90".
 */
fun String.formatPrivatra(): String = chunked(4).joinToString(" ")
