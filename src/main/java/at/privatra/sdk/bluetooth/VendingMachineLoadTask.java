/*
 * Turns discovered Bluetooth devices into vending machine entries for a BCBluetoothManagerImpl and
 * tells its callback about them. handleBackground builds each entry. Devices flagged by
 * hasBbPrefix are built locally and the rest through manager.restApi. Each entry is appended to
 * manager.vendingMachines unless one with the same device name is already there. handleResult then
 * reports either the whole list, when notifyOnly is set, or the one machine added. BluetoothHelper
 * runs this task for each newly found device and when a scan stops.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

import java.util.List;
import java.util.Locale;

/**
 * Task to get information about vending machine and update device list
 */
class VendingMachineLoadTask extends BCBackgroundTask {

    final BCBluetoothManagerImpl manager;
    final List devices;
    /**
     * True for the task started when a scan stops, which reports the full list. False for tasks
     * started for single devices, which report only a newly added machine.
     */
    final boolean notifyOnly;
    /** The machine that this task added to the manager's list, if any. */
    BCVendingMachine loadedMachine;

    VendingMachineLoadTask(BCBluetoothManagerImpl manager, List devices, boolean notifyOnly) {
        this.manager = manager;
        this.devices = devices;
        this.notifyOnly = notifyOnly;
    }

    @Override
    protected Object handleBackground(Object[] params) throws Exception {
        boolean newDeviceFound = false;

        // A null or empty list adds nothing and returns false.
        if (this.devices != null && this.devices.size() > 0) {
            BluetoothLogger.info("BCBluetoothManager", String.format(Locale.US, "Loading vending machine information via REST for %d devices.", this.devices.size()));

            for (DiscoveredDevice discoveredDevice : (List<DiscoveredDevice>) this.devices) {
                BCVendingMachineImpl bcVendingMachine = null;
                if (discoveredDevice.hasBbPrefix()) {
                    bcVendingMachine = new BCVendingMachineImpl();
                    bcVendingMachine.setDevice(discoveredDevice.getDevice());
                    bcVendingMachine.setStateCode(discoveredDevice.getRssi());
                    // These entries get their frame from BCBluetoothPayloadUtil and not from a
                    // server abort payload.
                    bcVendingMachine.sharedSecret = BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.DISCONNECT, null, false);
                    bcVendingMachine.setPaymentPending(true);

                    // Drops the two-letter prefix, so a device named BB0042 is listed as 0042.
                    bcVendingMachine.setName(discoveredDevice.getDevice().getName().substring(2));
                } else {
                    try {
                        GetVendingMachineResponse vendingMachineResponse =
                            this.manager.restApi.getVendingMachine(discoveredDevice.getDevice().getName());

                        // Any exception in this block, including one from checkRestResponse or
                        // from Base64 decoding, drops this device, and the loop moves on to the
                        // next one.
                        this.manager.checkRestResponse(vendingMachineResponse);

                        bcVendingMachine = vendingMachineResponse.getVendingMachine();
                        bcVendingMachine.setDevice(discoveredDevice.getDevice());
                        bcVendingMachine.setStateCode(discoveredDevice.getRssi());

                        // The abort payload is optional; without it, sharedSecret is not set here.
                        if (vendingMachineResponse.getAbortPayload() != null) {
                            bcVendingMachine.sharedSecret = Base64.decode(vendingMachineResponse.getAbortPayload(), Base64.DEFAULT);
                        }

                        byte[] payload = Base64.decode(vendingMachineResponse.getPayload(), Base64.DEFAULT);
                        bcVendingMachine.setSessionKey(payload);
                    } catch (Exception ex) {
                        BluetoothLogger.error("BCBluetoothManager", "Error while loading information for vending machine.");
                        bcVendingMachine = null;
                    }
                }

                if (bcVendingMachine != null) {
                    boolean deviceInMachinesList = false;
                    for (BCVendingMachine vendingMachine : this.manager.vendingMachines) {
                        // Entries are matched by exact device name, so a machine that is already
                        // listed is neither added again nor replaced.
                        if (((BCVendingMachineImpl) vendingMachine).getDevice().getName().compareTo(bcVendingMachine.getDevice().getName()) == 0) {
                            deviceInMachinesList = true;
                        }
                    }

                    if (!deviceInMachinesList) {
                        bcVendingMachine.setState(BCVendingMachineState.NOT_CONNECTED);
                        this.manager.vendingMachines.add(bcVendingMachine);
                        // With several new devices, this ends up holding the last one added.
                        this.loadedMachine = bcVendingMachine;
                        newDeviceFound = true;
                    }
                }
            }
        }

        return newDeviceFound;
    }

    @Override
    protected void handleResult(Object result) {
        Boolean newDeviceFound = (Boolean)result;

        if (this.manager.callback != null) {
            if (this.notifyOnly) {
                this.manager.callback.didFinishScanForVendingMachines(this.manager.vendingMachines, null);
            } else if (newDeviceFound && this.manager.vendingMachines.size() > 0) {
                this.manager.callback.didFindVendingMachine(this.loadedMachine);
            }
        }
    }

    @Override
    protected void handleError(Exception error) {
        // Errors are posted to the manager's main handler and reported only by the scan-end task,
        // together with the list as it stands at that point.
        this.manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (VendingMachineLoadTask.this.manager.callback != null && VendingMachineLoadTask.this.notifyOnly) {
                    VendingMachineLoadTask.this.manager.callback.didFinishScanForVendingMachines(VendingMachineLoadTask.this.manager.vendingMachines, error);
                }
            }
        });
    }
}
