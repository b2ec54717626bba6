package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Events of the BluetoothHelper, handled by the BCBluetoothManagerImpl.
 */
interface BluetoothCallback {

    void notifyConnectionFailed();

    void onPermissionMissing(String[] missingPermissions);

    void onDeviceFound(BluetoothDevice device);

    void onDeviceConnectionError(BluetoothDevice device);

    void onGattConnected(BluetoothGatt gatt);

    void onGattServicesFound(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onGattError(BluetoothGatt gatt);

    void onPayloadReceived(BluetoothGatt gatt, byte[] payload);

    /**
     * A payload other than the abort frame has been written in full.
     */
    default void onDeviceAbortable() {
    }
}
