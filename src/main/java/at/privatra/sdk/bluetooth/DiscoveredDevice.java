package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with its signal strength and whether its name starts with "bb".
 */
class DiscoveredDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final boolean bbPrefix;

    DiscoveredDevice(BluetoothDevice device, int rssi, boolean bbPrefix) {
        this.device = device;
        this.rssi = rssi;
        this.bbPrefix = bbPrefix;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    int getRssi() {
        return rssi;
    }

    boolean hasBbPrefix() {
        return bbPrefix;
    }
}
