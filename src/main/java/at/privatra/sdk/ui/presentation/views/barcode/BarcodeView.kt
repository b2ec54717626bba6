/*
 * A layout that draws a Code 128 barcode from its view model at the view's own size, and lets a
 * tap swap the logo for a readable code text. The barcode is rebuilt when a model is assigned and
 * on every resize, because the bitmap is generated at the current width and height. Dark mode and
 * the injected settings decide whether the barcode card gets extra padding.
 */
package at.privatra.sdk.ui.presentation.views.barcode

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiViewBarcodeBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.formatPrivatra
import at.privatra.sdk.ui.presentation.extensions.generateBarcodeBitmap
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setTextAppearanceCompat
import at.privatra.sdk.ui.presentation.extensions.setVisibleAnimated
import com.google.zxing.BarcodeFormat
import org.koin.core.component.inject

class BarcodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    private val binding = BcuiViewBarcodeBinding.inflate(LayoutInflater.from(context), this, true)
    private val settingsRepository by inject<SettingsRepository>()

    var viewModel: BarcodeViewModel? = null
        set(value) {
            // The field is stored first because updateBarcode reads viewModel.
            field = value
            updateBarcode()

            // With no model the logo stays visible.
            binding.privatraLogo.setBooleanVisibility(value?.showPrivatraLogo ?: true)
        }

    init {
        setOnClickListener {
            toggleTextVisibility()
        }
        binding.showBarcodeText.text = context.getCustomString(R.string.bcui_barcodeview_showBarcode)
        applyContentPadding()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Width and height can be 0 before the first layout, so the bitmap is redrawn here at the
        // real size.
        updateBarcode()
    }

    private fun updateBarcode() {
        // A null model leaves longCode null and clears the image. barcodeColor must be a string
        // Color.parseColor accepts, such as #RRGGBB. Without it the brand color resource is used.
        val longCode = viewModel?.longCode
        binding.barcode.setImageBitmap(
            longCode?.generateBarcodeBitmap(
                BarcodeFormat.CODE_128,
                width,
                height,
                viewModel?.barcodeColor?.let { Color.parseColor(it) }
                    ?: ContextCompat.getColor(context, R.color.privatra_blue),
            ),
        )
    }

    private fun applyContentPadding() {
        // 16 dp padding is added only in dark mode or when the config enables a transparent
        // background.
        if ((context.isDarkMode || settingsRepository.config.enableTransparentBackground)) {
            val paddingPx = context.dpToPx(16)
            binding.barcodeWrapper.setContentPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }
    }

    private fun toggleTextVisibility() {
        // Taps before a model is set do nothing.
        val viewModel = viewModel ?: return
        if (binding.textLayout.visibility == View.VISIBLE) {
            // The logo is animated only when the model shows it, so a hidden logo stays hidden
            // while toggling.
            if (viewModel.showPrivatraLogo) {
                binding.privatraLogo.setVisibleAnimated(true)
            }
            binding.textLayout.setVisibleAnimated(false)
        } else {
            binding.barcodeText.apply {
                setTextAppearanceCompat(viewModel.barcodeLabelStyle)
                // The text is rebuilt on each reveal, preferring shortCode over longCode.
                text = (viewModel.shortCode ?: viewModel.longCode).formatPrivatra()
            }
            if (viewModel.showPrivatraLogo) {
                binding.privatraLogo.setVisibleAnimated(false)
            }
            binding.textLayout.setVisibleAnimated(true)
        }
    }
}
