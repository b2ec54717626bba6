/*
 * Scans for Bluetooth LE devices, connects to one over GATT and exchanges framed byte payloads
 * with it, reporting each step to a BCBluetoothManagerImpl through the callback. A scan passes
 * name-filtered devices to VendingMachineLoadTask. connect() starts a state machine held in state,
 * which the GATT callbacks move from CONNECT_GATT through DISCOVER_SERVICES and
 * READ_CHARACTERISTIC to SUCCEEDED or FAILED. Outgoing payloads are split into 20-byte writes
 * paced by writeHandler, and incoming notifications are joined into frames in receivedPayload.
 * disconnect() first writes any stored connectPayload frame and drops the link only once that
 * write finishes, fails or cannot start.
 */
package at.privatra.sdk.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import at.privatra.sdk.core.BCBackgroundTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This class handles all communication with bluetooth devices
 */
@TargetApi(18)
class BluetoothHelper {

    /**
     * scanForDevices checks this set below API level Q.
     */
    private static final String[] coarseLocationPermissions = new String[] {
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * scanForDevices checks this set from API level Q up to, but not including, S.
     */
    private static final String[] fineLocationPermissions = new String[] {
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * From API level S on, these Bluetooth runtime permissions are checked instead of the location
     * sets; the SDK check in scanForDevices limits the field to those levels.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private static final String[] scanPermissions = new String[] {
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
    };;

    /**
     * Current state of bluetooth connectivity
     */
    enum ConnectionState {
        /**
         * Set by the constructor and by disconnect(). A disconnect reported while IDLE is treated
         * as the end of a link that disconnect() dropped itself.
         */
        IDLE,
        CONNECT_GATT, //connect bluetooth for the first time
        /**
         * Entered once the link is up and discoverServices() has been called. A drop in this state
         * or in CONNECT_GATT starts a fresh connect().
         */
        DISCOVER_SERVICES,
        /**
         * Entered after the read of the data characteristic has been started; the result of that
         * read is what enables notifications.
         */
        READ_CHARACTERISTIC,
        FAILED, //connection failure
        SUCCEEDED //notifications enabled, ready to exchange payloads
    }


    // references
    private Context context;
    /**
     * Every event casts this to BCBluetoothManagerImpl, so the callback passed in must be that
     * class.
     */
    private BluetoothCallback callback;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * May be null if Bluetooth was off during initialize(); scanForDevices fetches it again before
     * it starts a scan.
     */
    private BluetoothLeScanner leScanner;

    // data
    private boolean scanning;
    /**
     * Runs the 10-second scan timeout. Each start request removes the pending timeout before
     * posting a new one.
     */
    private Handler scanHandler;
    /**
     * Sends each following 20-byte chunk 75 ms after the previous write reports success.
     */
    private Handler writeHandler;
    /**
     * Devices that passed the name filter during the current scan, each listed once. The list is
     * cleared when a new scan starts and handed whole to VendingMachineLoadTask when the scan
     * stops.
     */
    private ArrayList<DiscoveredDevice> foundDevices;

    /**
     * The active GATT client. connect() sets it and disconnect() clears it. The callbacks clear it
     * only when the client they report is this same object.
     */
    private BluetoothGatt gatt;
    /**
     * onCharacteristicChanged compares against this by reference, so only notifications for the
     * characteristic found during discovery are processed.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    private ScanCallback scanCallback;
    private BluetoothGattCallback gattCallback;

    // payload data
    private byte[] pendingWrite;

    /**
     * Frame written to the device by disconnect() before the link is dropped. It is set by
     * connect() and cleared once that frame is fully written, its write fails, or the link drops.
     */
    private byte[] connectPayload;

    private byte[] sentPayload; // holds the payload expected as an ECHO from the Bluemachine
    private byte[] receivedPayload; // used to holds payloads received in chunks

    /**
     * True while disconnect() is writing connectPayload. While it is set, further disconnect()
     * calls return at once, and onCharacteristicWrite finishes the disconnect when the write ends.
     */
    private boolean payloadQueued;

    // logging
    private DebugLog scanLog = new DebugLog("BluetoothHelper", "scanDevice");
    private DebugLog connectLog = new DebugLog("BluetoothHelper", "connectDevice");
    private DebugLog dataLog = new DebugLog("BluetoothHelper", "processData");

    /**
     * Changed only by connect(), disconnect() and the GATT callbacks. The callbacks branch on it
     * to tell a wanted disconnect from a failed connection attempt.
     */
    private ConnectionState state;

    /**
     * Protected constructor
     *
     * @param context Context that holds the handler for bluetooth service events
     * @param callback Callback interface for async bluetooth response events
     */
    protected BluetoothHelper(Context context, BluetoothCallback callback) {
        // Set new defaults
        this.state = ConnectionState.IDLE;
        this.foundDevices = new ArrayList<>();

        this.context = context;
        this.callback = callback;

        // Runs last because it needs context to get the Bluetooth adapter.
        this.initialize();
    }

    /**
     * Initialize the bluetooth scanner
     */
    @TargetApi(21)
    protected void initialize() {
        // The no-argument Handler binds to the Looper of the calling thread. The helper must
        // therefore be built on a thread with a Looper, and scan timeouts and chunk writes run on
        // that thread.
        this.scanHandler = new Handler();
        this.writeHandler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        this.bluetoothAdapter = bluetoothManager.getAdapter();
        // getBluetoothLeScanner() returns null while Bluetooth is off, which is why scanForDevices
        // fetches the scanner again.
        this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();

        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();

                // Every result is passed on; filtering and de-duplication happen in onDeviceFound.
                onDeviceFound(device, rssi);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        this.gattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) { // BLE connected.
                    Log.i("BluetoothHelper", "State changed to connected: " + state.name());

                    // Only a connection that arrives while still in CONNECT_GATT is used. In
                    // DISCOVER_SERVICES, READ_CHARACTERISTIC or FAILED the client is closed and
                    // the attempt is marked FAILED. In IDLE or SUCCEEDED nothing happens.
                    switch (state) {
                        case CONNECT_GATT: {
                            connectLog.addEntry("onBluetoothDeviceConnected");
                            connectLog.dump();

                            // Attempts to discover services after successful connection.
                            BluetoothHelper.this.gatt = gatt;
                            // The client is stored before discovery so that disconnect() and
                            // sendPayload() can reach it; the discovery result arrives in
                            // onServicesDiscovered.
                            gatt.discoverServices();

                            state = ConnectionState.DISCOVER_SERVICES;
                            break;
                        }
                        case DISCOVER_SERVICES:
                        case READ_CHARACTERISTIC:
                        case FAILED: {
                            connectLog.addEntry("onBluetoothDeviceConnected but connecting was stopped already");
                            connectLog.dump();

                            // The field is cleared only when the reported client is the current
                            // one, so closing an older client never drops a newer connection.
                            if (BluetoothHelper.this.gatt == gatt) {
                                BluetoothHelper.this.gatt.close();
                                BluetoothHelper.this.gatt = null;
                            } else {
                                gatt.close();
                            }

                            state = ConnectionState.FAILED;
                            break;
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // BLE disconnected.
                    Log.i("BluetoothHelper", "State changed to disconnected: " + state.name());

                    // The state the drop arrives in decides what it means. In CONNECT_GATT or
                    // DISCOVER_SERVICES the attempt is retried. In IDLE it ends a link that
                    // disconnect() dropped. In any other state it is an unexpected drop.
                    switch (state) {
                        case CONNECT_GATT: {
                            gatt.close();
                            // Passing null keeps the stored connectPayload, because connect()
                            // replaces it only when given a non-null frame.
                            BluetoothHelper.this.connect(gatt.getDevice(), null);
                            break;
                        }
                        case DISCOVER_SERVICES: {
                            gatt.close();
                            BluetoothHelper.this.connect(gatt.getDevice(), null);
                            break;
                        }
                        // disconnect() sets state to IDLE before the stack reports the drop, so
                        // links it ended arrive here and are only reported and closed.
                        case IDLE: {
                            ((BCBluetoothManagerImpl) callback).onGattDisconnected(gatt);
                            gatt.close();
                            break;
                        }
                        default:
                            // A drop while the characteristic read is pending counts as a failed
                            // connection; SUCCEEDED and FAILED keep their value.
                            if (BluetoothHelper.this.state == ConnectionState.READ_CHARACTERISTIC) {
                                BluetoothHelper.this.state = ConnectionState.FAILED;
                            }

                            // With the link gone, the abort frame can no longer be written, and a
                            // disconnect() that was waiting on its write is abandoned.
                            connectPayload = null;
                            payloadQueued = false;

                            connectLog.addEntry("onBluetoothDeviceDisconnected");
                            connectLog.dump();

                            ((BCBluetoothManagerImpl) callback).onGattDisconnected(gatt);

                            if (BluetoothHelper.this.gatt == gatt) {
                                BluetoothHelper.this.gatt.close();
                                BluetoothHelper.this.gatt = null;
                            } else {
                                gatt.close();
                            }
                            break;
                    }
                }
            }
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Called once the notification descriptor has been written

                super.onDescriptorWrite(gatt, descriptor, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectLog.addEntry("onBluetoothDescriptorWriteSuccess");
                    connectLog.dump();
                    // This completes the connection: notifications are on, and the manager gets
                    // onGattConnected after it already got onGattServicesFound from
                    // onCharacteristicRead.
                    BluetoothHelper.this.gatt = gatt;

                    ((BCBluetoothManagerImpl) callback).onGattConnected(gatt);
                } else {
                    connectLog.addEntry("onBluetoothDescriptorWriteError");
                    connectLog.dump();

                    ((BCBluetoothManagerImpl) callback).onDeviceFound(gatt.getDevice());

                    // disconnect() either resets state to IDLE or returns early while it writes
                    // the abort frame. The next line leaves the helper in FAILED in both cases,
                    // and the same pattern follows each disconnect() below.
                    disconnect();
                    state = ConnectionState.FAILED;
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // This is the enquire/read callback. Now the characteristic value should be retrieved.
                super.onCharacteristicRead(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    dataLog.addEntry("onCharacteristicRead");

                    // Enabling notifications locally is not enough; the descriptor write below
                    // tells the device to send them.
                    boolean notificationsSet = gatt.setCharacteristicNotification(characteristic, true);
                    if (notificationsSet == false) {
                        connectLog.addEntry("onBluetoothDeviceNotCompatible");
                        connectLog.dump();

                        ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                        disconnect();
                        state = ConnectionState.FAILED;
                        return;
                    }

                    // The descriptor with this UUID receives ENABLE_NOTIFICATION_VALUE. A
                    // characteristic without it is reported as incompatible.
                    BluetoothGattDescriptor descriptor = characteristic
                            .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                    if (descriptor != null) {
                        boolean valueSet = descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        if (valueSet == true) {
                            boolean descriptorWritten = gatt.writeDescriptor(descriptor);
                            if (descriptorWritten == true) {
                                // state becomes SUCCEEDED as soon as the descriptor write is
                                // queued, before onDescriptorWrite confirms it, so
                                // onCharacteristicChanged accepts notifications from this point
                                // on.
                                state = ConnectionState.SUCCEEDED;
                                ((BCBluetoothManagerImpl) callback).onGattServicesFound(gatt);
                            } else {
                                connectLog.addEntry("onBluetoothDeviceNotCompatible");
                                connectLog.dump();

                                ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                                disconnect();
                                state = ConnectionState.FAILED;
                            }
                        } else {
                            connectLog.addEntry("onBluetoothDeviceNotCompatible");
                            connectLog.dump();

                            ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                            disconnect();
                            state = ConnectionState.FAILED;
                        }
                    } else {
                        connectLog.addEntry("onBluetoothDeviceNotCompatible");
                        connectLog.dump();

                        ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                        disconnect();
                        state = ConnectionState.FAILED;
                    }

                } else {
                    // A failed read, like each failed step above, reports a connection error,
                    // disconnects and marks the attempt FAILED.
                    connectLog.addEntry("onBluetoothDeviceNotCompatible");
                    connectLog.dump();

                    ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                    disconnect();
                    state = ConnectionState.FAILED;
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                // Compatibility is decided only by whether this service and the characteristic
                // below exist.
                BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));

                if (service == null) {
                    connectLog.addEntry("onBluetoothDeviceNotCompatible");
                    connectLog.dump();

                    ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                    // The client is closed directly, not through disconnect(), so no abort frame
                    // is written on this path.
                    gatt.close();
                    if (BluetoothHelper.this.gatt == gatt) {
                        BluetoothHelper.this.gatt = null;
                    }
                    state = ConnectionState.FAILED;

                    return;
                }

                connectLog.addEntry(String.format(Locale.US, "onServicesDiscovered '%s'", service.getUuid()));

                BluetoothGattCharacteristic charac = service
                        .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

                if (charac == null) {
                    connectLog.addEntry("onBluetoothDeviceNotCompatible");
                    connectLog.dump();

                    ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
                    gatt.close();
                    if (BluetoothHelper.this.gatt == gatt) {
                        BluetoothHelper.this.gatt = null;
                    }
                    state = ConnectionState.FAILED;

                    return;
                }
                // Stored before the read so that onCharacteristicChanged can match it. The read
                // result is handled in onCharacteristicRead.
                notifyCharacteristic = charac;
                gatt.readCharacteristic(charac);

                state = ConnectionState.READ_CHARACTERISTIC;
            }

            @Override
            public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // pendingWrite is null once the last chunk has been taken, so this success
                    // ends the whole payload.
                    if (pendingWrite == null || pendingWrite.length <= 0) {
                        BluetoothLogger.debug("BluetoothHelper", "onCharacteristicWrite: Full payload sent.");

                        dataLog.addEntry("onBluetoothGattWriteSuccess");
                        dataLog.dump();

                        // If the finished payload was the abort frame from disconnect(), both
                        // flags are cleared first. The repeated disconnect() call then skips the
                        // frame and drops the link.
                        if (payloadQueued) {
                            payloadQueued = false;
                            connectPayload = null;
                            disconnect();
                        } else {
                            ((BCBluetoothManagerImpl) callback).onDeviceAbortable();
                        }
                    } else {
                        // Example: a 45-byte payload goes out as 20 bytes from sendPayload, then
                        // 20 and 5 bytes from here, each sent 75 ms after the previous write
                        // succeeds. The success for the 5-byte chunk finds pendingWrite null.
                        writeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeNextChunk(gatt, characteristic);
                            }
                        }, 75 /* ms */);
                    }
                } else {
                    // A failed write of the abort frame means the frame is given up and the link
                    // is dropped at once. Every failed write is also reported through onGattError.
                    if (payloadQueued) {
                        payloadQueued = false;
                        connectPayload = null;
                        disconnect();
                    }
                    dataLog.addEntry("onBluetoothGattWriteError");
                    dataLog.dump();
                    ((BCBluetoothManagerImpl) callback).onGattError(gatt);
                }
            }

            @Override
            public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
                super.onCharacteristicChanged(gatt, characteristic);

                // Reference comparison with the characteristic found in onServicesDiscovered. Any
                // other characteristic, and any notification that arrives before SUCCEEDED, is
                // ignored.
                if (characteristic == notifyCharacteristic) {
                    if(state == ConnectionState.SUCCEEDED) {
                        byte[] payload = characteristic.getValue();

                        BluetoothLogger.debug("BluetoothHelper", "Received characteristic changed notification: " +  BCBluetoothPayloadUtil.toHexString(payload));
                        dataLog.addEntry(String.format(Locale.US, "onCharacteristicChanged with payload '%s'", BCBluetoothPayloadUtil.toHexString(payload)));

                        // flagContent is false when the bytes gathered so far end with 0x10. In
                        // that case a chunk starting with 0x02 is appended as content and does not
                        // start a new frame.
                        boolean flagContent = receivedPayload == null || receivedPayload.length <= 0 || receivedPayload[receivedPayload.length - 1] != 0x10;

                        boolean flagBegin = false;
                        if((payload[0] == 0x02) && flagContent) {
                            flagBegin = true;
                        }

                        // A chunk that starts a frame resets the buffer, and other chunks are
                        // appended to whatever is buffered. Example: the chunks 02 41 42 and then
                        // 43 03 give 02 41 42 43 03, and the second chunk completes the frame.
                        if(flagBegin || receivedPayload != null) {
                            if (flagBegin) {
                                receivedPayload = new byte[0];
                            }
                            byte[] joined = new byte[receivedPayload.length + payload.length];
                            System.arraycopy(receivedPayload, 0, joined, 0, receivedPayload.length);
                            System.arraycopy(payload, 0, joined, receivedPayload.length, payload.length);
                            receivedPayload = joined;

                            boolean flagEnd = false;
                            // A frame ends at 0x03 unless the byte before it is 0x10. The buffer
                            // is not cleared after a complete frame, so only a chunk that starts a
                            // new frame resets it.
                            if(receivedPayload[receivedPayload.length - 1] == 0x03) {
                                if (receivedPayload[receivedPayload.length - 2] != 0x10) {
                                    flagEnd = true;
                                }
                            }

                            if(flagEnd) {
                                dataLog.dump();

                                // A frame equal to the last payload written is taken as the
                                // device's echo and swallowed once, because sentPayload is cleared
                                // then. Every other complete frame goes to the manager.
                                if (sentPayload != null && receivedPayload != null && Arrays.equals(receivedPayload, sentPayload)) {
                                    BluetoothLogger.debug("BluetoothHelper", "Received ECHO");
                                    sentPayload = null;
                                } else {
                                    ((BCBluetoothManagerImpl) callback).onPayloadReceived(gatt, receivedPayload);
                                }
                            }
                        } else {
                            // Reached only when nothing is buffered and the chunk does not start a
                            // frame. The chunk is kept as it is, and later chunks are appended to
                            // it.
                            receivedPayload = payload;
                        }
                    }
                }
            };
        };
    }

    /**
     * Returns bluetooth communication to initial state by disconnecting devices and resetting flags
     */
    protected void disconnect() {
        // A second call while the frame is being written does nothing; onCharacteristicWrite calls
        // disconnect() again when that write ends.
        if (payloadQueued) {
            return;
        } else if (connectPayload != null) {
            // Signal we want to abort
            this.payloadQueued = true;
            // On success the link stays up until onCharacteristicWrite finishes the frame.
            // sendPayload() replaces sentPayload and pendingWrite with this frame. If it fails it
            // may call disconnect() itself, which returns at once because payloadQueued is still
            // set.
            if (sendPayload(connectPayload)) {
                return;
            }
            // The frame could not be started, so it is dropped and the link is torn down now.
            this.payloadQueued = false;
            this.connectPayload = null;
        }

        // if we are still connected, disconnect
        if (this.gatt != null) {
            BluetoothLogger.info("BluetoothHelper", "Initiating disconnection from currently connected vending machine.");
            // The client is not closed here; onConnectionStateChange closes it when the drop is
            // reported, in the IDLE case.
            this.gatt.disconnect();
            this.gatt = null;
        }

        this.state = ConnectionState.IDLE;

        this.notifyCharacteristic = null;
        this.sentPayload = null;
        // Clearing these drops any expected echo and any frame gathered only in part.
        this.receivedPayload = null;
    }

    /**
     * Opens a GATT connection and sets state to CONNECT_GATT; the rest of the setup runs in the
     * GATT callbacks. A null connectPayload keeps the frame stored earlier, so the retries from
     * onConnectionStateChange still write the same frame on disconnect.
     */
    protected void connect(BluetoothDevice connectingDevice, byte[] connectPayload){
        if (connectPayload != null) {
            this.connectPayload = connectPayload;
        }

        connectLog.addEntry(String.format(Locale.US, "connectDevice '%s'", connectingDevice.getName()));

        // connect to the vending machine using the gatt callback
        this.state = ConnectionState.CONNECT_GATT;
        // With autoConnect false the stack makes a direct attempt; the result arrives in
        // onConnectionStateChange.
        this.gatt = connectingDevice.connectGatt(this.context, false, this.gattCallback);

        // Clear the cached services of the device via the hidden refresh() method.
        try {
            // When the method does not exist, getMethod throws, and the catch block only logs, so
            // the connection goes ahead either way.
            Method refreshMethod = this.gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(this.gatt);
            }
        }
        catch (Exception exception)
        {
            BluetoothLogger.infoWithThrowable("BluetoothHelper", "Refreshing device cache failed: ", exception);
        }
    }

    /**
     * Scan for bluetooth low energy devices
     *
     * @param scan true if the scan should be started, false if it should be stopped
     */
    protected void scanForDevices(boolean scan) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Permissions are checked when a scan is starting or is running; a stop request with no
        // scan active skips the check.
        if (scan || scanning) {
            boolean permissionsGranted = true;

            // check if we got all permissions
            ArrayList<String> missingPermissions = new ArrayList<>();
            String[] requiredPermissions;
            // API level S and above need the Bluetooth scan and connect permissions, Q and R need
            // fine location, and older levels need coarse location.
            if (sdkInt >= Build.VERSION_CODES.S) {
                requiredPermissions = scanPermissions;
            } else if (sdkInt >= Build.VERSION_CODES.Q) {
                requiredPermissions = fineLocationPermissions;
            } else {
                requiredPermissions = coarseLocationPermissions;
            }

            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }

            // Any denied permission ends the request after the list of missing permissions is
            // passed to onPermissionMissing.
            if (missingPermissions.size() > 0) {
                permissionsGranted = false;
                if (this.callback != null) {
                    ((BCBluetoothManagerImpl) this.callback).onPermissionMissing(missingPermissions.toArray(new String[missingPermissions.size()]));
                }
            }

            if (!permissionsGranted) {
                return;
            }
        }

        // With the adapter missing or off, both start and stop requests end here and are reported
        // through notifyConnectionFailed.
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
            BluetoothLogger.info("BluetoothHelper", "Tried to start/stop BLE scan, although BT Adapter is not turned ON.");

            if (this.callback != null) {
                ((BCBluetoothManagerImpl) this.callback).notifyConnectionFailed();
            }

            return;
        }

        if (scan) {
            if (this.leScanner == null) {
                this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            }

            //set up scan timeout of 10 seconds
            final Runnable scanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            };

            if (this.scanHandler != null) {
                // Removing the previous timeout means each start request restarts the 10-second
                // window, including one that is ignored because a scan is already running.
                this.scanHandler.removeCallbacksAndMessages(null);
            }
            this.scanHandler.postDelayed(scanRunnable, 10000 /* ms */);

            if (this.scanning) {
                BluetoothLogger.info("BluetoothHelper", "Tried to start BLE scan while a scan is already active. New scan request is being ignored.");
            } else {
                scanLog.addEntry("scanLeDevice");
                BluetoothLogger.info("BluetoothHelper", "Starting BLE scan.");

                // foundDevices is cleared only when a new scan begins, so the list reported on
                // stop covers the whole scan.
                this.foundDevices.clear();
                synchronized (this) {
                    this.scanning = true;
                }
                //Disconnect current gatt client
                if (this.gatt != null) {
                    // An open connection is dropped before scanning; if a connectPayload is
                    // stored, the disconnect writes that frame first.
                    this.disconnect();
                }

                // No filter is given, so every advertisement reaches onDeviceFound.
                this.leScanner.startScan(scanCallback);
            }
        } else {
            this.stopScan();
        }
    }

    /**
     * Called by the scan timeout and by scanForDevices(false). It hands the whole found list to
     * VendingMachineLoadTask with notifyOnly set, so the manager gets one finished-scan report.
     * With the adapter off it only resets scanning and reports a failure.
     */
    private void stopScan() {
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
            BluetoothLogger.info("BluetoothHelper", "Tried to stop BLE scan, although BT Adapter is not turned ON.");
            synchronized (this) {
                this.scanning = false;
            }

            if (this.callback != null) {
                ((BCBluetoothManagerImpl) this.callback).notifyConnectionFailed();
            }

            return;
        }

        // The timeout is not removed on a manual stop, so when it fires later it ends here.
        if (!this.scanning) {
            BluetoothLogger.info("BluetoothHelper", "Tried to stop BLE scan, although it is not running.");
            return;
        }

        BluetoothLogger.info("BluetoothHelper", String.format(Locale.US, "Stopping BLE scan. Found %d devices of interest.", foundDevices.size()));
        synchronized (this) {
            this.scanning = false;
        }

        this.leScanner.stopScan(this.scanCallback);

        if (this.callback != null) {
            new VendingMachineLoadTask((BCBluetoothManagerImpl) this.callback, foundDevices, true).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        scanLog.dump();
    }

    /**
     * Starts writing a payload to the data characteristic and returns whether the write of the
     * first chunk was accepted; onCharacteristicWrite sends the rest. It returns false with no
     * callback when no client is open, and reports an incompatible device when the service or
     * characteristic is missing.
     */
    protected boolean sendPayload(byte[] payload)
    {
        if (gatt == null) {
            return false;
        }

        BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            dataLog.addEntry(String.format(Locale.US, "onBluetoothDeviceNotCompatible '%s'", gatt.getDevice().getName()));
            dataLog.dump();

            ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
            disconnect();
            this.state = ConnectionState.FAILED;
            return false;
        }

        BluetoothGattCharacteristic charac = service
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

        if (charac == null) {
            dataLog.addEntry(String.format(Locale.US, "onBluetoothDeviceNotCompatible '%s'", gatt.getDevice().getName()));
            dataLog.dump();

            ((BCBluetoothManagerImpl) callback).onDeviceConnectionError(gatt.getDevice());
            disconnect();
            this.state = ConnectionState.FAILED;
            return false;
        }

        // The payload is kept twice: sentPayload holds all of it to recognise the echo, and
        // pendingWrite holds the part still to be written.
        sentPayload = payload;
        pendingWrite = payload;

        BluetoothLogger.info("BluetoothHelper", String.format(Locale.US, "Sending payload to bluetooth device: %s", BCBluetoothPayloadUtil.toHexString(payload)));
        return writeNextChunk(gatt, charac);
    }

    /**
     * Takes the first 20 bytes of pendingWrite and leaves the rest there, or takes all of it and
     * sets pendingWrite to null. Example: 45 bytes give a 20-byte chunk with 25 bytes left, and a
     * payload of exactly 20 bytes is written whole.
     */
    private boolean writeNextChunk(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {

        // writes are split into chunks of at most 20 bytes
        byte[] chunk = pendingWrite;

        if (chunk != null && chunk.length > 20) {
            chunk = new byte[20];
            System.arraycopy(pendingWrite, 0, chunk, 0, 20);

            byte[] newWritePayload = new byte[pendingWrite.length - chunk.length];
            System.arraycopy(pendingWrite, chunk.length, newWritePayload, 0, newWritePayload.length);

            pendingWrite = newWritePayload;
        } else {
            pendingWrite = null;
        }

        // Writes are sent without response, but the next chunk still waits for
        // onCharacteristicWrite.
        charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        charac.setValue(chunk);
        return gatt.writeCharacteristic(charac);
    }

    private void onDeviceFound(BluetoothDevice device, int rssi) {
        String deviceName = device.getName();

        scanLog.addEntry(String.format(Locale.US, "Found BLE device with name '%s' and rssi '%d'", deviceName, rssi));
        BluetoothLogger.info("BluetoothHelper", String.format(Locale.US, "Found BLE device with name '%s' and rssi '%d'", deviceName, rssi));
        // Keeps devices whose name, compared without regard to case, contains the fixed marker or
        // starts with either of the two prefixes; devices without a name are skipped.
        if (deviceName != null && (deviceName.toLowerCase(Locale.US).contains("BLUEBUY".toLowerCase(Locale.US)) || deviceName.toLowerCase(Locale.US).startsWith("BF".toLowerCase(Locale.US)) || deviceName.toLowerCase(Locale.US).startsWith("BB".toLowerCase(Locale.US)))) {
            boolean deviceInFoundList = false;
            for (DiscoveredDevice foundDevice : ((ArrayList<DiscoveredDevice>) this.foundDevices)) {
                // BluetoothDevice equality is by address, so a device that keeps advertising is
                // added only once per scan.
                if (foundDevice.getDevice().equals(device)) {
                    deviceInFoundList = true;
                }
            }

            if (!deviceInFoundList) {
                // The flag is true only for names starting with the prefix checked last above;
                // VendingMachineLoadTask builds those machines locally and does not ask the
                // server.
                DiscoveredDevice newFoundDevice = new DiscoveredDevice(device, rssi, deviceName.toLowerCase(Locale.US).startsWith("BB".toLowerCase(Locale.US)));
                this.foundDevices.add(newFoundDevice);

                if (this.callback != null) {
                    ArrayList<DiscoveredDevice> newDevices = new ArrayList<>();
                    newDevices.add(newFoundDevice);
                    // Each newly found device gets its own task with notifyOnly false, so the
                    // manager hears of it before the scan ends.
                    new VendingMachineLoadTask((BCBluetoothManagerImpl) this.callback, newDevices, false).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    }
}
