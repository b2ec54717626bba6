/*
 * Turns scan-screen input into notifications posted to NotificationRepository. Button presses
 * arrive on public relays. Camera permission is read whenever permissionService is set, and a
 * change to false posts a camera-permission error. scanCallback posts each new code together with
 * a tracking event, then emits onPause. Bottom-sheet close and dialog close events emit onResume.
 * All subscriptions are disposed in onCleared.
 */
package at.privatra.sdk.ui.features.scan

import android.Manifest

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnQrCodeScanned
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import at.privatra.sdk.ui.presentation.viewservices.dialog.EventDialogClosed
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository
) : ViewModel() {

    val bluetoothPressed: PublishRelay<Unit> get() = bluetoothPressedSubject
    val cancelPressed: PublishRelay<Unit> get() = cancelPressedSubject
    val onPause: PublishRelay<Unit> get() = onPauseSubject
    val onResume: PublishRelay<Unit> get() = onResumeSubject

    /**
     * Treated as false when value is null.
     */
    val permissionsGranted: Boolean get() = permissionsGrantedSubject.value ?: false
    /**
     * Assigned once in init and handed to the preview by the fragment.
     */
    val scanCallback: BarcodeCallback

    var permissionService: PermissionService? = null
        set(value) {
            field = value
            // A null service counts as not granted. Every assignment pushes a value.
            permissionsGrantedSubject.accept(value?.isPermissionGranted(Manifest.permission.CAMERA) ?: false)
        }

    /**
     * No value exists until permissionService is first set, and permissionsGranted reads that
     * absence as false.
     */
    private val permissionsGrantedSubject: BehaviorRelay<Boolean> = BehaviorRelay.create()
    private val cancelPressedSubject: PublishRelay<Unit> = PublishRelay.create()
    private val bluetoothPressedSubject: PublishRelay<Unit> = PublishRelay.create()
    private val onPauseSubject: PublishRelay<Unit> = PublishRelay.create()
    private val onResumeSubject: PublishRelay<Unit> = PublishRelay.create()
    val disposables = CompositeDisposable()

    init {
        // distinctUntilChanged posts an error only when the value changes to false. For example,
        // the set values false, false, true, false post two errors.
        disposables.add(permissionsGrantedSubject.distinctUntilChanged().subscribeMain {
            if (it == false) {
                notificationRepository.post(BCUiScanViewEventOnError(BCUiCameraPermissionError))
            }
        })

        disposables.add(cancelPressedSubject.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnClose)
        })

        // A Bluetooth press also pauses the preview. A later bottom-sheet or dialog close event
        // resumes it.
        disposables.add(bluetoothPressedSubject.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnBluetoothButton)
            onPause.accept(Unit)
        })

        // Events of any other type from these streams are ignored.
        disposables.add(notificationRepository.bottomSheetViewEvent.subscribeIO { bottomSheetEvent ->
            if (bottomSheetEvent is BottomSheetViewEventOnClose) {
                onResume.accept(Unit)
            }
        })

        disposables.add(notificationRepository.dialogEvent.subscribeIO { dialogEvent ->
            if (dialogEvent is EventDialogClosed) {
                onResume.accept(Unit)
            }
        })

        scanCallback = object : BarcodeCallback {
            // lastText lives as long as the view model, so only a code differing from the previous
            // one is handled. For example, scans A, A, B, A post A, B, A.
            private var lastText: String? = null

            override fun barcodeResult(result: BarcodeResult?) {
                // Null results and results without text are ignored.
                val contents = result?.text
                if (contents != null && contents != lastText) {
                    this.lastText = contents
                    notificationRepository.post(BCUiScanViewEventOnScan(contents))
                    onPause.accept(Unit)
                    // When cardProvider is null, the tracking event is still posted, with a null
                    // contract id.
                    val providerContractState = providerRepository.cardProvider
                    notificationRepository.post(BCUiTrackingEventOnQrCodeScanned(providerContractState?.currentContractId))
                }
            }

            // Candidate points are ignored; only complete results are acted on.
            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
            }
        }
    }

    override fun onCleared() {
        // Disposing stops every relay and repository subscription made in init.
        disposables.dispose()
        super.onCleared()
    }
}
