package at.privatra.sdk.ui.business.bluebuy;

import at.privatra.sdk.bluetooth.BCVendingMachineProduct;
import at.privatra.sdk.ui.business.models.BCUiError;
import at.privatra.sdk.ui.utils.rx.Nullable;

import core.Unit;

import coroutines.Continuation;

import flow.Flow;

import java.util.List;
import java.util.concurrent.TimeoutException;

import relay.EventRelay;

/**
 * Asynchronous methods return Object and take the caller's Continuation last. Failures surface as
 * the declared BCUiError, and connect may also raise TimeoutException.
 */
public interface BlueBuyRepository {

    EventRelay<Boolean> getOnScanFinished();

    Object didSelectProduct(BCVendingMachineProduct product, Continuation<? super Unit> continuation) throws BCUiError;

    void cancelPayment();

    Flow<Nullable<VendingMachine>> getConnectedVendingMachine();

    Object connect(VendingMachine vendingMachine, Continuation<? super Unit> continuation) throws BCUiError, TimeoutException;

    Object disconnect(Continuation<? super Unit> continuation);

    Flow<List<VendingMachine>> getVendingMachines();

    Object startScanForVendingMachines(String filter, Continuation<? super Unit> continuation);

    Object stopScanForVendingMachines(Continuation<? super Unit> continuation);
}
