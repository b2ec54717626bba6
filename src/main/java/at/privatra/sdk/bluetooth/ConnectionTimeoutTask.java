/*
 * Runnable that, when it fires, fails the machine the manager reports as connected if that machine
 * is still connecting or vending. It marks the machine NOT_CONNECTED_DUE_TO_ERROR and resets the
 * manager's connection. It then reports a connection failure or a drop failure through the
 * manager's internal callback, if one is set.
 */
package at.privatra.sdk.bluetooth;

class ConnectionTimeoutTask implements Runnable {
    final BCBluetoothManagerImpl manager;

    ConnectionTimeoutTask(BCBluetoothManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Null when no machine is connected, in which case the task does nothing.
        BCVendingMachineImpl vendingMachine = manager.findConnectedMachine();
        if (vendingMachine != null) {
            // States not listed fall through untouched, so a timeout that fires after the session
            // has moved on has no effect.
            switch (vendingMachine.getState()) {
                case CONNECTED:
                case TRYING_TO_CONNECT:
                    // Connection failed
                    BluetoothLogger.error("BCBluetoothManager", new BCRestException("Could not connect to vending machine: Timeout reached. Probably we did not receive welcome packet from vending machine.").getLocalizedMessage());
                    // The error state is set before the callback runs, so the listener already
                    // sees the machine as failed.
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    manager.resetConnection();

                    // Fire the callback for a connection failure
                    if (manager.internalCallback != null) {
                        BCRestException e = new BCRestException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
                        manager.internalCallback.didConnectToVendingMachine(vendingMachine, e);
                    }
                    break;

                // A timeout during a vend is reported through didDropProduct instead of
                // didConnectToVendingMachine.
                case PAYMENT_DONE:
                case PRODUCT_SELECTED:
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    manager.resetConnection();

                    // Fire the callback
                    if (manager.internalCallback != null) {
                        BCRestException e = new BCRestException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure));
                        manager.internalCallback.didDropProduct(e);
                    }
                    break;
            }
        }
    }
}
