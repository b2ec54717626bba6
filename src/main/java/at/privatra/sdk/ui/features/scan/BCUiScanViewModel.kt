package at.privatra.sdk.ui.features.scan

import android.Manifest

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnQrCodeScanned
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultPoint
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__BarcodeCallback
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__BarcodeResult
import at.privatra.sdk.ui.presentation.viewservices.dialog.EventDialogClosed
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain

import o9.a

import q7.b
import q7.c

class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository
) : ViewModel() {

    val bluetoothPressed: c<Unit> get() = bluetoothPressedSubject
    val cancelPressed: c<Unit> get() = cancelPressedSubject
    val onPause: c<Unit> get() = onPauseSubject
    val onResume: c<Unit> get() = onResumeSubject

    /**
     * Treated as false when S() returns null.
     */
    val permissionsGranted: Boolean get() = permissionsGrantedSubject.S() ?: false
    val scanCallback: Lib__BarcodeCallback

    var permissionService: PermissionService? = null
        set(value) {
            field = value
            // A null service counts as camera permission missing.
            permissionsGrantedSubject.accept(value?.isPermissionGranted(Manifest.permission.CAMERA) ?: false)
        }

    private val permissionsGrantedSubject: b<Boolean> = b.Q()
    private val cancelPressedSubject: c<Unit> = c.Q()
    private val bluetoothPressedSubject: c<Unit> = c.Q()
    private val onPauseSubject: c<Unit> = c.Q()
    private val onResumeSubject: c<Unit> = c.Q()
    val disposables = a()

    init {
        disposables.c(permissionsGrantedSubject.m().subscribeMain {
            // A false value posts the camera permission error.
            if (it == false) {
                notificationRepository.post(BCUiScanViewEventOnError(BCUiCameraPermissionError))
            }
        })

        disposables.c(cancelPressedSubject.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnClose)
        })

        disposables.c(bluetoothPressedSubject.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnBluetoothButton)
            // Scanning pauses while the Bluetooth flow is open. It resumes only when a bottom
            // sheet or dialog closes.
            onPause.accept(Unit)
        })

        // Any bottom sheet close resumes scanning, including one not opened from the Bluetooth
        // button.
        disposables.c(notificationRepository.bottomSheetViewEvent.subscribeIO { bottomSheetEvent ->
            if (bottomSheetEvent is BottomSheetViewEventOnClose) {
                onResume.accept(Unit)
            }
        })

        disposables.c(notificationRepository.dialogEvent.subscribeIO { dialogEvent ->
            if (dialogEvent is EventDialogClosed) {
                onResume.accept(Unit)
            }
        })

        scanCallback = object : Lib__BarcodeCallback {
            // lastText is never cleared. Once a text has been posted, the same text is not posted
            // again for the life of this view model, even after scanning resumes.
            private var lastText: String? = null

            override fun barcodeResult(result: Lib__BarcodeResult?) {
                val contents = result?.text
                // Null results and repeats of the last text are ignored; a different code is
                // posted again.
                if (contents != null && contents != lastText) {
                    this.lastText = contents
                    notificationRepository.post(BCUiScanViewEventOnScan(contents))
                    // The scan event is posted first, then scanning pauses, then tracking is
                    // posted. The contract id is null when no card provider is available.
                    onPause.accept(Unit)
                    val providerContractState = providerRepository.getCardProvider()
                    notificationRepository.post(BCUiTrackingEventOnQrCodeScanned(providerContractState?.getCurrentContractId()))
                }
            }

            override fun possibleResultPoints(resultPoints: MutableList<Lib__ResultPoint>?) {
            }
        }
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
