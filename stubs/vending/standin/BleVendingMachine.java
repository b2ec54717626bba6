// Stand-in for a vending machine's Bluetooth LE side, for Robolectric: a peer behind the Bluetooth shadows.
// It advertises its name to the LE scanner and, when the app connects, offers service FFE0 with characteristic
// FFE1 (read, write without response, notify through descriptor 2902). The shadows call back at once, inside the
// app's call, and can't notify: here every callback is posted to the main looper, the written 20-byte chunks are
// collected into frames, and answers go out as notifications of at most 20 bytes.
// Server-relayed machines (names with "bluebuy" or starting "bf") answer the frames that VendingService makes
// and checks; "bb" machines run the Diffie-Hellman exchange, take the card barcode in an AES frame and report
// the vend result (amount, merchant) or an error code in AES frames. A product is dropped once paid: after the
// service's vend frame, or for "bb" machines once the barcode has arrived; an empty slot fails the vend.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BleVendingMachine implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    /** RFC 3526 group 5 (1536-bit MODP), generator 2: the group of the "bb" key exchange. */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16);
    private static final int EMPTY_SLOT = 1;

    public final BluetoothDevice device;
    private final String name;
    private final String merchant;
    private final boolean bb;
    private final Map<Integer, int[]> slots = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private boolean session;
    private boolean aborted;
    private byte[] key;
    private String barcode;

    public BleVendingMachine(String address, String name, String merchant) {
        this.name = name;
        this.merchant = merchant;
        this.bb = name.toLowerCase(Locale.US).startsWith("bb");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
    }

    /** Fills a slot: count products of this id at this price (cents). */
    public BleVendingMachine product(int id, int price, int count) {
        slots.put(id, new int[]{price, count});
        return this;
    }

    public int stock(int id) {
        return slots.get(id)[1];
    }

    /** True once the app sent the abort frame of the open session. */
    public boolean wasAborted() {
        return aborted;
    }

    /** Makes the machine visible to running and later LE scans. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A key press on the machine's keypad: selects (server family) or vends (bb) the product. */
    public void press(int productId) throws Exception {
        if (bb) {
            if (barcode != null) send(encrypt(vend(productId)));
        } else if (session) {
            send(VendingService.frame(0x52, VendingService.nonce(name), VendingService.productId(productId)));
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[]{0});
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        this.gatt = gatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.notifyConnection(device.getAddress());
    }

    /** The app's callbacks, each posted to the main looper as the real stack delivers them. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    session = false;
                    key = null;
                    barcode = null;
                }
                app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue().clone();
            main.post(() -> {
                receive(chunk);
                app.onCharacteristicWrite(gatt, characteristic, status);
            });
        }
    }

    /** Collects written chunks until a frame 02 ... 03 (unescaped end) is complete. */
    private void receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buffer = incoming.toByteArray();
        if (buffer[0] != 2) {
            incoming.reset();
            return;
        }
        for (int i = 1; i < buffer.length; i++) {
            if (buffer[i] == 0x10) {
                i++;
            } else if (buffer[i] == 3) {
                incoming.reset();
                try {
                    onFrame(Arrays.copyOf(buffer, i + 1));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    private void onFrame(byte[] frame) throws Exception {
        byte[] n = VendingService.nonce(name);
        if (bb) {
            if (key == null && frame[1] == 0x70) {
                exchangeKeys(frame);
            } else if (Arrays.equals(frame, new byte[]{2, 0x65, 0, 0, 0, 3})) {
                key = null;
                barcode = null;
            } else if (key != null) {
                byte[] plain = decrypt(frame);
                if (plain[1] == 0x72) barcode = new String(plain, 3, plain.length - 6, StandardCharsets.UTF_8);
            }
        } else if (Arrays.equals(VendingService.data(frame, 0x50), n)) {
            session = true;
            send(VendingService.frame(0x51, n, name.getBytes(StandardCharsets.UTF_8)));
        } else if (session && Arrays.equals(VendingService.data(frame, 0x65), n)) {
            session = false;
            aborted = true;
        } else if (session && Arrays.equals(VendingService.data(frame, 0x55), n)) {
            session = false;
            Shadow.<ShadowBluetoothGatt>extract(gatt).notifyDisconnection(device.getAddress());
        } else {
            byte[] vend = VendingService.data(frame, 0x53);
            if (session && vend != null && vend.length == 20 && Arrays.equals(Arrays.copyOf(vend, 16), n)) {
                byte[] productId = Arrays.copyOfRange(vend, 16, 20);
                int id = new BigInteger(productId).intValue();
                send(VendingService.frame(take(id) ? 0x54 : 0x56, n, productId));
            }
        }
    }

    private boolean take(int id) {
        int[] slot = slots.get(id);
        if (slot == null || slot[1] == 0) return false;
        slot[1]--;
        return true;
    }

    /** CRYPTO_REQUEST 02 70 00 ESC(01 | Y) 00 00 03 in, CRYPTO_RESPONSE 02 71 00 01 ESC(Y') 00 00 03 out. */
    private void exchangeKeys(byte[] request) throws Exception {
        byte[] data = VendingService.data(request, 0x70);
        BigInteger theirs = new BigInteger(1, Arrays.copyOfRange(data, 1, data.length));
        BigInteger exponent = new BigInteger(512, random);
        byte[] secret = unsigned(theirs.modPow(exponent, P));
        byte[] padded = new byte[192];
        System.arraycopy(secret, 0, padded, 192 - secret.length, secret.length);
        key = MessageDigest.getInstance("SHA-256").digest(padded);
        send(VendingService.frame(0x71, new byte[]{1}, unsigned(BigInteger.TWO.modPow(exponent, P))));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** VEND_RESPONSE 02 73 00 E C 00 merchant 00 00 03 for a paid product, else ERROR 02 74 00 code 00 00 03. */
    private byte[] vend(int id) {
        if (!take(id)) return new byte[]{2, 0x74, 0, EMPTY_SLOT, 0, 0, 3};
        int price = slots.get(id)[0];
        byte[] m = merchant.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x73, 0, (byte) (price / 100), (byte) (price % 100), 0}, 0, 6);
        out.write(m, 0, m.length);
        out.write(new byte[]{0, 0, 3}, 0, 3);
        return out.toByteArray();
    }

    /** 02 ESC(IV | AES-CBC(plain, zero-padded)) 03, with an IV that can't pass for CRYPTO_RESPONSE and no 0x10 last. */
    private byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        byte[] cipherText;
        do {
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            cipherText = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        } while (iv[0] == 0x71 || cipherText[cipherText.length - 1] == 0x10);
        return VendingService.concat(new byte[]{2}, VendingService.escape(VendingService.concat(iv, cipherText)), new byte[]{3});
    }

    private byte[] decrypt(byte[] frame) throws Exception {
        byte[] data = VendingService.unescape(Arrays.copyOfRange(frame, 1, frame.length - 1));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    /** Notifications of at most 20 bytes, in order, on the main looper. */
    private void send(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            main.post(() -> {
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
