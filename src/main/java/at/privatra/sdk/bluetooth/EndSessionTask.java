package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Sends the payload from the vending machine to the backend.
 */
class EndSessionTask extends BCBackgroundTask {
    final BCBluetoothManagerImpl manager;
    final BCVendingMachineImpl vendingMachine;
    final byte[] payload;

    /*
     *   Constructor
     */
    EndSessionTask(BCBluetoothManagerImpl manager, BCVendingMachineImpl vendingMachine, byte[] payload) {
        this.manager = manager;
        this.vendingMachine = vendingMachine;
        this.payload = payload;
    }

    @Override
    protected Object handleBackground(Object... params) throws Exception {
        // Encode the payload in base64
        String b64EncodedPayload = Base64.encodeToString(payload, Base64.DEFAULT);

        // To the API
        EndSessionResponse response = manager.restApi.endSession(vendingMachine.getReference(), b64EncodedPayload);
        manager.checkRestResponse(response);

        // Cancel the timeout
        manager.cancelTimeout();

        // If we are still in payment done, until the session was ended, the vend process is complete
        if ((vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE) && (manager.internalCallback != null)) {
            // This must run before the state changes to VENDING_COMPLETE, because the check reads
            // PAYMENT_DONE. Swapping the steps would never report the drop.
            manager.internalCallback.didDropProduct(null);
        }

        // Change to vending complete state
        vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);

        // Send the “return key” to the vending machine
        byte[] sessionKey = Base64.decode(response.getPayload(), Base64.DEFAULT);
        // The decoded return key is stored on the machine first, and the write sends that stored
        // copy.
        vendingMachine.setSessionKey(sessionKey);
        manager.gattController.sendPayload(vendingMachine.getSessionKey());

        return null;
    }

    @Override
    protected void handleError(Exception ex) {
        BluetoothLogger.error("BCBluetoothManager", "Could not end session.");
        // The timeout is cancelled here as well, since the failure may happen before
        // handleBackground reaches its own cancelTimeout call.
        manager.cancelTimeout();
        BCVendingMachineState state = vendingMachine.getState();
        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        manager.resetConnection();

        // Notify the user about this if we were still in PAYMENT_DONE state
        if ((state == BCVendingMachineState.PAYMENT_DONE) && (manager.internalCallback != null)) {
            Exception e = new BCRestException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_vend_failure));
            manager.internalCallback.didDropProduct(e);
        }
    }

    /**
     * Nothing to do on success: the drop callback and the key write already happened in
     * handleBackground.
     */
    @Override
    protected void handleResult(Object result) {
    }
}
