package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Sends the payload from the vending machine to the backend.
 */
class StartSessionTask extends BCBackgroundTask {
    final BCBluetoothManagerImpl manager;
    final byte[] payload;
    final BCVendingMachineImpl vendingMachine;

    /*
     *   Constructor
     */
    StartSessionTask(BCBluetoothManagerImpl manager, byte[] payload, BCVendingMachineImpl vendingMachine) {
        this.manager = manager;
        this.payload = payload;
        this.vendingMachine = vendingMachine;
    }

    @Override
    protected Object handleBackground(Object... params) throws Exception {
        // Encode the payload in base64
        String b64EncodedPayload = Base64.encodeToString(payload, Base64.DEFAULT);

        // To the API
        StartSessionResponse response = manager.restApi.startSession(vendingMachine.getDevice().getName(), b64EncodedPayload);
        // The response is checked before the timeout is cancelled and before any state change, so
        // a rejected session leaves the machine state untouched here.
        manager.checkRestResponse(response);

        // Cancel timeout
        manager.cancelTimeout();

        // We should still be connected
        if (vendingMachine.getState() == BCVendingMachineState.CONNECTED) {
            // Store the reference and products for potential purchase
            vendingMachine.setReference(response.getSessionUuid());
            // Reference and products are stored before the state moves to SESSION_STARTED, so
            // handleResult never sees the new state without them.
            vendingMachine.setProducts(response.getProducts());
            vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);
        }

        return null;
    }

    @Override
    protected void handleError(Exception ex) {
        BluetoothLogger.error("BCBluetoothManager", "Could not start session with vending machine.");
        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        manager.resetConnection();

        // Fire the callback for a connection failure
        if (manager.internalCallback != null) {
            Exception e = ex;
            // Status exceptions reach the callback unchanged; any other failure is replaced with
            // the generic connection-failed message.
            if (!(e instanceof BCRestBlueBuyStatusRestException)) {
                e = new BCRestException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
            }

            manager.internalCallback.didConnectToVendingMachine(vendingMachine, e);
        }
    }

    @Override
    protected void handleResult(Object result) {
        // Fire the callback for a successful connection
        if ((manager.internalCallback != null) && (vendingMachine.getState() == BCVendingMachineState.SESSION_STARTED)) {
            // Only a machine that handleBackground moved to SESSION_STARTED advances. If it left
            // CONNECTED during the request, no success callback fires.
            vendingMachine.setState(BCVendingMachineState.APP_PRODUCT_SELECTION);
            manager.internalCallback.didConnectToVendingMachine(vendingMachine, null);
        }
    }
}
