/*
 * Drives a Bluetooth LE vending-machine purchase. It scans for machines, connects over GATT, and
 * moves each BCVendingMachineImpl through states as payloads arrive and REST calls return.
 * BluetoothHelper reports GATT events back through the BluetoothCallback methods, which find the
 * machine by device address. Each event then runs a REST step, performs a Diffie-Hellman handshake
 * with AES traffic, or reports an error. Results reach the app through internalCallback, sometimes
 * directly and sometimes posted via mainHandler. initialize must run first, because its context,
 * environment and client key feed the lazily built helpers; a single pending timeout on
 * timeoutHandler guards the connect and payment-finish waits.
 */
package at.privatra.sdk.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves both as the manager API and as the BluetoothCallback that BluetoothHelper invokes, so one
 * object starts GATT operations and also receives their outcomes.
 */
class BCBluetoothManagerImpl implements BCBluetoothManager, BluetoothCallback
{
    /**
     * True from startScanForVendingMachines until a stop, a connect or notifyConnectionFailed
     * clears it; it keeps a scan that is not running from being stopped.
     */
    private boolean scanning;
    /**
     * Set by the first initialize call, after which context, environment and logger setup are
     * skipped.
     */
    private boolean initialized;
    /**
     * In the code here this callback is used only to forward missing-permission reports.
     */
    BCBluetoothManagerCallback callback;
    private Environment environment;
    private String clientKey;

    /**
     * Bound to the looper of the thread that constructs the manager; most error results are posted
     * through it to internalCallback.
     */
    Handler mainHandler = new Handler();
    /**
     * Only ConnectionTimeoutTask runnables are posted here, so clearing all its callbacks in
     * cancelTimeout removes just the pending timeout.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Created lazily by ensureHelpers. connect and onGattConnected use it without a null check, so
     * a scan or ensureHelpers must have run first.
     */
    BluetoothHelper gattController;
    /**
     * Built lazily with the clientKey current at creation; later initialize calls refresh its root
     * URL instead of rebuilding it.
     */
    VendingMachineRestClient restApi;
    Context context;

    /**
     * Every GATT callback resolves its device against this list by address and ignores devices not
     * in it; startScanForVendingMachines empties it.
     */
    List<BCVendingMachine> vendingMachines = new ArrayList<>();

    /**
     * A fresh key pair is made for each crypto request in onGattConnected, and it completes the
     * secret when the CRYPTO_RESPONSE arrives. A new request replaces any earlier pair.
     */
    private DiffieHellmanKeyExchange cryptoSession;
    /**
     * 32-byte AES key, the SHA-256 of the Diffie-Hellman secret. It encrypts the barcode and
     * decrypts the later payment-pending replies. It is separate from the machine's own session
     * key, which holds a server payload.
     */
    private byte[] sessionKey;

    /**
     * Every use is null-checked, so with no callback set the results are dropped.
     */
    BCBluetoothManagerCallbackInternal internalCallback;

    protected BCBluetoothManagerImpl()
    {
    }

    /**
     * Compares the Bluetooth address strings exactly and returns the first match, or null so
     * callers can ignore unknown devices.
     */
    @Nullable
    private BCVendingMachineImpl findMachine(BluetoothDevice device)
    {
        for (BCVendingMachine machine : vendingMachines)
        {
            BCVendingMachineImpl m = (BCVendingMachineImpl)machine;
            if (m.getDevice().getAddress().compareTo(device.getAddress()) == 0)
            {
                return m;
            }
        }

        return null;
    }

    /**
     * A null token matches every pending runnable on timeoutHandler, so no ConnectionTimeoutTask
     * fires after this.
     */
    final void cancelTimeout()
    {
        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancelling first keeps at most one timeout pending; finalizePayment passes 60000 ms, which
     * replaces any earlier timeout.
     */
    static void scheduleTimeout(BCBluetoothManagerImpl manager, long timeout)
    {
        manager.cancelTimeout();
        manager.timeoutHandler.postDelayed(new ConnectionTimeoutTask(manager), timeout);
    }

    /**
     * Throws unless the status is exactly "ok" (compareTo is case-sensitive); a null reply becomes
     * error code -1. Callers rely on the throw to reach their error handling.
     */
    final void checkRestResponse(RestResponse response) throws BCRestBlueBuyStatusRestException
    {
        if (response == null)
        {
            throw new BCRestBlueBuyStatusRestException(-1, "Received REST response was null.");
        }

        if (response.getStatus().compareTo("ok") != 0)
        {
            throw new BCRestBlueBuyStatusRestException(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Returns the first machine in any state other than NOT_CONNECTED, including TRYING_TO_CONNECT
     * and NOT_CONNECTED_DUE_TO_ERROR, or null if every machine is NOT_CONNECTED.
     */
    @Nullable
    final BCVendingMachineImpl findConnectedMachine()
    {
        for (BCVendingMachine machine : vendingMachines)
        {
            if (machine.getState() != BCVendingMachineState.NOT_CONNECTED)
            {
                return (BCVendingMachineImpl)machine;
            }
        }

        return null;
    }

    /**
     * Failure path for the handshake. It marks the machine failed, cancels the timeout and
     * disconnects, then reports through didConnectToVendingMachine on the current thread rather
     * than through mainHandler.
     */
    private void failConnection(BCVendingMachineImpl machine)
    {
        machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        resetConnection();

        if (internalCallback != null)
        {
            internalCallback.didConnectToVendingMachine(machine, new BCRestException(
                    context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    /**
     * Same teardown as failConnection, but for malformed or undecryptable payment replies, and
     * reported through didDropProduct.
     */
    private void failPayment(BCVendingMachineImpl machine)
    {
        BluetoothLogger.error("BCBluetoothManager", "Error receiving payment response. Malformed payload.");

        machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        resetConnection();

        if (internalCallback != null)
        {
            internalCallback.didDropProduct(new BCRestException(
                    context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
        }
    }

    /**
     * Safe to call repeatedly, since each helper is created only if missing; restApi captures the
     * environment and clientKey that initialize has stored by then.
     */
    private void ensureHelpers()
    {
        if (gattController == null)
        {
            gattController = new BluetoothHelper(context, this);
        }

        if (restApi == null)
        {
            restApi = new VendingMachineRestClient(context, environment, clientKey);
        }
    }

    /**
     * Reports a failure with a null machine; startScanForVendingMachines uses it when the device
     * lacks BLE.
     */
    public void notifyConnectionFailed()
    {
        scanning = false;

        if (internalCallback != null)
        {
            internalCallback.didConnectToVendingMachine(null,
                    new BCRestException(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    /**
     * The timeout is cancelled before disconnecting so a stale ConnectionTimeoutTask cannot fire
     * against the closed link.
     */
    protected void resetConnection()
    {
        cancelTimeout();

        if (gattController != null)
        {
            gattController.disconnect();
        }
    }

    /**
     * Acts only when onGattServicesFound has already marked this machine CONNECTED. A pending
     * payment starts a fresh key exchange; otherwise any payload stored by finalizePayment is
     * resent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onGattConnected(BluetoothGatt gatt)
    {
        final BCVendingMachineImpl machine = findMachine(gatt.getDevice());
        if (machine == null)
        {
            return;
        }

        if (machine.isPaymentPending() && machine.getState() == BCVendingMachineState.CONNECTED)
        {
            cryptoSession = new DiffieHellmanKeyExchange(DiffieHellmanGroup.GROUP_5);
            byte[] publicKey = cryptoSession.getPublicKeyBytes();
            // The body is one byte set to 1 followed by the public key, so an n-byte key gives an
            // n+1-byte body before buildFrame wraps it as CRYPTO_REQUEST.
            byte[] frame = new byte[1 + publicKey.length];
            frame[0] = 1;
            System.arraycopy(publicKey, 0, frame, 1, publicKey.length);
            gattController.sendPayload(BCBluetoothPayloadUtil.buildFrame(
                    BCBluetoothPayloadUtil.MessageID.CRYPTO_REQUEST, frame, true));
        }
        else if (machine.getState() == BCVendingMachineState.CONNECTED && machine.getSessionKey() != null)
        {
            // Resends the payload that finalizePayment decoded from the REST reply and stored as
            // the machine's session key.
            gattController.sendPayload(machine.getSessionKey());
        }
    }

    /**
     * A pending payment sends the payload through the key-exchange and decrypt path handled
     * inline. Otherwise the machine's state picks a REST-backed step.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onPayloadReceived(BluetoothGatt gatt, byte[] payload)
    {
        BCVendingMachineImpl machine = findMachine(gatt.getDevice());
        if (machine == null) // unknown vending machine
        {
            return;
        }

        BluetoothLogger.info("BCBluetoothManager", String.format(Locale.US, "Received payload from '%s': %s", machine.getName(),
                BCBluetoothPayloadUtil.toHexString(payload)));

        if (machine.isPaymentPending())
        {
            // A too-short payload is dropped before the timeout is cancelled, so an armed
            // ConnectionTimeoutTask can still fire.
            if (payload == null || payload.length < 2)
            {
                BluetoothLogger.error("BCBluetoothManager", "Received payload is too short.");
                return;
            }

            cancelTimeout();

            // The message id sits in the second byte; a CRYPTO_RESPONSE is the only reply read
            // without decryption.
            if (payload[1] == BCBluetoothPayloadUtil.MessageID.CRYPTO_RESPONSE.getMessageId())
            {
                // Seven bytes is the minimum that covers the four leading and three trailing bytes
                // stripped below.
                if (payload.length < 7)
                {
                    failConnection(machine);
                    return;
                }

                // split data payload
                int payloadLength = payload.length - 7;
                // Keeps the bytes between the first four and the last three; a 20-byte payload
                // yields 13 key bytes taken from offsets 4 to 16.
                byte[] encodedKey = new byte[payloadLength];
                System.arraycopy(payload, 4, encodedKey, 0, payload.length - 7);

                // Unescaping happens after slicing, so the length check above counts escaped
                // bytes.
                encodedKey = BCBluetoothPayloadUtil.unescapeControlBytes(encodedKey);

                // finish secret computation
                byte[] secret = cryptoSession.computeSecret(encodedKey);

                // A null secret means the peer key could not be used, and the connection fails.
                if (secret != null)
                {
                    // apply one time SHA-256 transformation to derive a 256 bit AES key
                    try
                    {
                        // SHA-256 always yields 32 bytes, which gives the 256-bit AES key.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.reset();
                        sessionKey = digest.digest(secret);
                    }
                    catch (Exception e)
                    {
                        // A null key falls through to failConnection below.
                        sessionKey = null;
                        BluetoothLogger.error("BCBluetoothCryptoAESCipher", "Error while applying hash transformation.");
                    }

                    // send barcode
                    if (sessionKey != null)
                    {
                        try
                        {
                            // The barcode is the machine address as UTF-8, framed as
                            // BARCODE_TRANSFER and encrypted with the new key.
                            byte[] barcode = machine.getAddress().getBytes("UTF-8");
                            byte[] encryptedBarcodePayload = BCBluetoothPayloadUtil.encrypt(
                                    BCBluetoothPayloadUtil.buildFrame(BCBluetoothPayloadUtil.MessageID.BARCODE_TRANSFER, barcode, false), sessionKey);
                            gattController.sendPayload(encryptedBarcodePayload);
                            // didConnectToVendingMachine is called here on the current thread, not
                            // posted.
                            machine.setState(BCVendingMachineState.SESSION_STARTED);

                            if (internalCallback != null)
                            {
                                internalCallback.didConnectToVendingMachine(machine, null);
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            BluetoothLogger.error("BCBluetoothManager", "Failed to transfer barcode.");
                            failConnection(machine);
                        }
                    }
                    else
                    {
                        failConnection(machine);
                    }
                }
                else
                {
                    failConnection(machine);
                }
            }
            else
            {
                // payload is encrypted, decrypt first
                // remove the frame's first and last byte
                byte[] encryptedPayload = new byte[payload.length - 2];
                // Drops the frame's first and last byte; a 50-byte payload leaves 48 bytes before
                // unescaping.
                System.arraycopy(payload, 1,
                             encryptedPayload, 0, encryptedPayload.length);
                // resolve control byte escaping
                encryptedPayload = BCBluetoothPayloadUtil.unescapeControlBytes(encryptedPayload);

                // At least one 16-byte IV must remain after unescaping, or the reply is treated as
                // malformed.
                if (encryptedPayload == null || encryptedPayload.length < 16)
                {
                    failPayment(machine);
                    return;
                }

                // decrypt data, the first 16 bytes are the IV
                byte[] iv = new byte[16];
                // For example, 48 unescaped bytes split into a 16-byte IV and 32 bytes of
                // ciphertext.
                System.arraycopy(encryptedPayload, 0, iv, 0, 16);
                byte[] cipherText = new byte[encryptedPayload.length - 16];
                System.arraycopy(encryptedPayload, 16, cipherText, 0, encryptedPayload.length - 16);

                byte[] data;
                try
                {
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    // If no handshake has set sessionKey, building the key spec throws and the
                    // catch routes to failPayment. NoPadding also throws when the ciphertext
                    // length is not a multiple of 16.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES/CBC/NoPadding"), new IvParameterSpec(iv));
                    data = cipher.doFinal(cipherText);
                }
                catch (Exception e)
                {
                    BluetoothLogger.error("BCBluetoothCryptoAESCipher", "Failed to decrypt data.");
                    data = null;
                }

                if (data == null)
                {
                    failPayment(machine);
                    return;
                }

                int dataLen = data.length;
                // Strips trailing zero bytes; data ending 0x07, 0x00, 0x00 loses both zeros and
                // keeps 0x07. A real zero at the end of the message is stripped too.
                for (int i = data.length - 1; i >= 0; i--)
                {
                    if (data[i] != 0) // seek for first non-padding byte from right
                    {
                        break;
                    }
                    dataLen--;
                }

                data = Arrays.copyOf(data, dataLen);

                // Both the byte before the type and the type byte itself must be present.
                if (data.length < 2)
                {
                    failPayment(machine);
                    return;
                }

                byte messageType = data[1];

                if (messageType == BCBluetoothPayloadUtil.MessageID.VEND_RESPONSE.getMessageId())
                {
                    // Nine bytes cover the first six, which hold header and amount, plus the last
                    // three, which are kept out of the merchant.
                    if (data.length < 9)
                    {
                        failPayment(machine);
                        return;
                    }

                    // get amount
                    int currencyIntPart = data[3];
                    int currencyDecPart = data[4];

                    // Combines the two bytes as whole and hundredths parts; 2 and 50 give 2*100+50
                    // = 250.
                    machine.setAmount(currencyIntPart * 100 + currencyDecPart);

                    // get merchant
                    byte[] merchant = new byte[data.length - 9];
                    // The merchant is the bytes from offset 6 up to the last three; 12 bytes of
                    // data give a 3-byte merchant, decoded with the platform default charset.
                    System.arraycopy(data, 6, merchant, 0, data.length - 9);
                    machine.setMerchant(new String(merchant));

                    // VENDING_COMPLETE makes the following disconnect silent in
                    // onGattDisconnected.
                    machine.setState(BCVendingMachineState.VENDING_COMPLETE);

                    if (internalCallback != null)
                    {
                        internalCallback.didDropProduct(null);
                    }
                }
                else if (messageType == BCBluetoothPayloadUtil.MessageID.ERROR.getMessageId())
                {
                    if (data.length < 4)
                    {
                        failPayment(machine);
                        return;
                    }

                    byte errorCode = data[3];

                    String errorMessage = null;
                    // Codes 0, 1, 3 and 4 each get their own message; 2 and every unknown code
                    // share the payment-failure text, because default falls into case 2.
                    switch (errorCode)
                    {
                        case 0:
                            errorMessage = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_0);
                            break;
                        case 1:
                            errorMessage = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_1);
                            break;
                        default:
                        case 2:
                            errorMessage = context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure);
                            break;
                        case 3:
                            errorMessage = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_3);
                            break;
                        case 4:
                            errorMessage = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_4);
                            break;
                    }

                    // The error case also ends as VENDING_COMPLETE, so the app hears it through
                    // didDropProduct and the later disconnect stays silent.
                    machine.setState(BCVendingMachineState.VENDING_COMPLETE);

                    if (internalCallback != null)
                    {
                        internalCallback.didDropProduct(new BCRestException(errorMessage));
                    }
                }
                else
                {
                    // Unlike the two known types, an unknown type tears down the link here.
                    BluetoothLogger.error("BCBluetoothManager", "Error receiving payment response. Unknown message type.");

                    machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    resetConnection();

                    if (internalCallback != null)
                    {
                        internalCallback.didDropProduct(new BCRestException(
                                context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                    }
                }
            }
        }
        else
        {
            // States not listed here, such as TRYING_TO_CONNECT or VENDING_COMPLETE, ignore the
            // payload.
            switch (machine.getState())
            {
                case CONNECTED:
                    // The first payload after services are found starts a session in a background
                    // task.
                    new StartSessionTask(this, payload, machine).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                    break;
                case PRODUCT_SELECTED:
                case PAYMENT_DONE:
                    // Payloads after a product is chosen or paid end the session in a background
                    // task.
                    new EndSessionTask(this, machine, payload).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                    break;
                case APP_PRODUCT_SELECTED:
                case APP_PRODUCT_SELECTION:
                case SESSION_STARTED:
                {
                    // A product chosen on the machine while the app was in its own selection
                    // switches back to SESSION_STARTED before the REST call.
                    if (machine.getState() == BCVendingMachineState.APP_PRODUCT_SELECTION)
                    {
                        BluetoothLogger.info("BCBluetoothManager", "User manually selected a product.");
                        machine.setState(BCVendingMachineState.SESSION_STARTED);
                    }

                    try
                    {
                        // The REST call runs synchronously on the thread that delivered the
                        // payload; the raw payload is sent Base64-encoded along with the machine's
                        // reference.
                        final PurchaseResponse response = restApi.initializePayment(machine.getReference(),
                                Base64.encodeToString(payload, Base64.DEFAULT));

                        checkRestResponse(response);

                        // PRODUCT_SELECTED later makes finalizePayment call the finalizePayment
                        // endpoint. An empty currency falls back to a string-resource default.
                        machine.setState(BCVendingMachineState.PRODUCT_SELECTED);
                        machine.setReference(response.getReference());
                        machine.setMerchant(response.getMerchant());
                        machine.setToken(response.getToken());
                        machine.setAmount(response.getAmount());
                        machine.setCurrency(response.getCurrency());
                        if (TextUtils.isEmpty(machine.getCurrency()))
                        {
                            machine.setCurrency(context.getString(R.string.privatra_sdk_bluetooth_currency_default));
                        }

                        if (internalCallback != null)
                        {
                            // Success is reported directly, while the failure path below posts
                            // through mainHandler.
                            internalCallback.requestPayment(null);
                        }
                    }
                    catch (final Exception e)
                    {
                        BluetoothLogger.error("BCBluetoothManager", "Could not initialize payment with vending machine.");

                        // Any exception, including a non-"ok" status from checkRestResponse, drops
                        // the link and reaches the app as a requestPayment error.
                        machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                        resetConnection();

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (internalCallback != null)
                                {
                                    internalCallback.requestPayment(e);
                                }
                            }
                        });
                    }

                    break;
                }
            }
        }
    }

    /**
     * The first call stores context and environment and installs a logger at that environment's
     * level. Every call updates clientKey and, if restApi exists, its root URL using the stored
     * environment, so a later environment argument has no effect.
     */
    protected void initialize(Context context, Environment environment, String clientKey)
    {
        if (!initialized)
        {
            initialized = true;
            this.context = context;
            this.environment = environment;

            Logger logger = new Logger();
            logger.setLogLevel(environment.getLogLevel());
            BluetoothLogger.setLogger(logger);
        }

        this.clientKey = clientKey;

        if (restApi != null)
        {
            restApi.updateRootUrl(this.context, this.environment, clientKey);
        }
    }

    protected void connect(BCVendingMachineImpl machine)
    {
        BluetoothLogger.info("BCBluetoothManager", String.format("Initiating connection attempt to '%s'.", machine.getName()));

        // An active scan is stopped before the connect attempt.
        if (scanning)
        {
            scanning = false;
            ensureHelpers();
            gattController.scanForDevices(false);
        }

        machine.setState(BCVendingMachineState.TRYING_TO_CONNECT);
        cancelTimeout();
        // Arms a 20000 ms ConnectionTimeoutTask that replaces any pending one. gattController must
        // already exist here, because only the scanning branch above calls ensureHelpers.
        timeoutHandler.postDelayed(new ConnectionTimeoutTask(this), 20000);
        gattController.connect(machine.getDevice(), machine.sharedSecret);
    }

    /**
     * Buys a product chosen in the app. findConnectedMachine must find a machine, because the task
     * uses it without a check. On success the machine holds the server's reference, token and
     * price, and the app is asked for payment.
     */
    protected void startPurchase(BCVendingMachineProduct product)
    {
        final BCVendingMachineImpl machine = findConnectedMachine();

        new BCBackgroundTask()
        {
            @Override
            protected Object handleBackground(Object[] params) throws Exception
            {
                BCVendingMachineProduct product = (BCVendingMachineProduct)params[0];

                PurchaseResponse response = restApi.startPurchaseProducts(machine.getReference(),
                        product.getUniqueId());
                checkRestResponse(response);

                machine.setState(BCVendingMachineState.APP_PRODUCT_SELECTED);
                machine.setReference(response.getReference());
                machine.setMerchant(response.getMerchant());
                machine.setToken(response.getToken());
                machine.setAmount(response.getAmount());
                machine.setCurrency(response.getCurrency());

                if (TextUtils.isEmpty(machine.getCurrency()))
                {
                    machine.setCurrency(context.getString(R.string.privatra_sdk_bluetooth_currency_default));
                }
                // With no positive amount from the server, the product's own price is used; 1 and
                // 99 give 1*100+99 = 199.
                if (machine.getAmount() <= 0)
                {
                    int integerPart = product.getAmount();
                    int decimalPart = product.getAmountDecimal();

                    machine.setAmount(integerPart * 100 + decimalPart);
                }


                return null;
            }

            @Override
            protected void handleError(Exception e)
            {
                // Any failure is reported as a generic connection error, not as the caught
                // exception.
                BluetoothLogger.error("BCBluetoothManager", "Start purchase products failed.");

                machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (internalCallback != null)
                        {
                            internalCallback.requestPayment(new BCRestException(
                                    context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                        }
                    }
                });
            }

            @Override
            protected void handleResult(Object result)
            {
                if (internalCallback != null)
                {
                    internalCallback.requestPayment(null);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, product);
    }

    /**
     * Finishes the payment for the connected machine. The endpoint depends on the state:
     * PRODUCT_SELECTED (chosen on the machine) versus any other state (chosen in the app). The
     * returned payload is stored and sent to the machine, with a 60000 ms timeout on the reply.
     */
    protected void finalizePayment(final String reference, final String amount)
    {
        final BCVendingMachineImpl machine = findConnectedMachine();

        new BCBackgroundTask()
        {
            @Override
            protected Object handleBackground(Object[] params) throws Exception
            {
                FinalizePaymentResponse response;
                if (machine.getState() == BCVendingMachineState.PRODUCT_SELECTED)
                {
                    response = restApi.finalizePayment(machine.getReference(), reference, amount);
                }
                else
                {
                    response = restApi.finalizePurchaseProducts(machine.getReference(), reference, amount);
                }

                checkRestResponse(response);

                // Armed before sending. A reply in PAYMENT_DONE goes to EndSessionTask, which is
                // expected to end the wait.
                scheduleTimeout(BCBluetoothManagerImpl.this, 60000);

                machine.setState(BCVendingMachineState.PAYMENT_DONE);
                machine.setReference(response.getReference());
                // Storing the payload lets onGattConnected resend it if the link reconnects.
                machine.setSessionKey(Base64.decode(response.getPayload(), Base64.DEFAULT));

                gattController.sendPayload(Base64.decode(response.getPayload(), Base64.DEFAULT));

                return null;
            }

            @Override
            protected void handleError(Exception e)
            {
                BluetoothLogger.error("BCBluetoothManager", "Could not finalize payment.");

                machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (internalCallback != null)
                        {
                            internalCallback.didDropProduct(new BCRestException(
                                    context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                        }
                    }
                });
            }

            // Nothing is reported on success; the outcome arrives later as a Bluetooth payload.
            @Override
            protected void handleResult(Object result)
            {

            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    public void onPermissionMissing(String[] missingPermissions)
    {
        if (callback != null)
        {
            callback.onBluetoothPermissionMissing(missingPermissions);
        }
    }

    /**
     * A found device that matches a known machine is posted to didConnectToVendingMachine with the
     * connection-failed error; unknown devices are ignored.
     */
    public void onDeviceFound(BluetoothDevice device)
    {
        final BCVendingMachineImpl machine = findMachine(device);
        if (machine == null) // unknown vending machine
        {
            return;
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (internalCallback != null)
                {
                    internalCallback.didConnectToVendingMachine(machine, new BCRestException(
                            context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                }
            }
        });
    }

    /**
     * Every machine is reset to NOT_CONNECTED before this one becomes CONNECTED, so right
     * afterwards findConnectedMachine can return only this machine. onGattConnected and
     * onPayloadReceived branch on that CONNECTED state.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onGattServicesFound(BluetoothGatt gatt)
    {
        BCVendingMachineImpl machine = findMachine(gatt.getDevice());
        if (machine == null) // unknown vending machine
        {
            return;
        }

        for (BCVendingMachine v : vendingMachines)
        {
            ((BCVendingMachineImpl)v).setState(BCVendingMachineState.NOT_CONNECTED);
        }

        machine.setState(BCVendingMachineState.CONNECTED);
    }

    /**
     * Fails at once before initialize, since hardwareSupportsBluetooth is false without a context.
     * It drops any existing connection and the known machines before scanning again.
     */
    @Override
    public void startScanForVendingMachines()
    {
        if (!hardwareSupportsBluetooth())
        {
            notifyConnectionFailed();
            return;
        }

        ensureHelpers();

        resetConnection();

        scanning = true;

        vendingMachines.clear();

        gattController.scanForDevices(true);
    }

    @Override
    public void stopScanForVendingMachines()
    {
        if (scanning)
        {
            scanning = false;
            ensureHelpers();
            gattController.scanForDevices(false);
        }
    }

    /**
     * Tears down first, then posts the connection failure for a known machine.
     */
    public void onDeviceConnectionError(BluetoothDevice device)
    {
        final BCVendingMachineImpl machine = findMachine(device);
        if (machine == null) // unknown vending machine
        {
            return;
        }

        machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        resetConnection();

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (internalCallback != null)
                {
                    internalCallback.didConnectToVendingMachine(machine, new BCRestException(
                            context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                }
            }
        });
    }

    /**
     * Every disconnect resets the machine to NOT_CONNECTED. The app is told only if vending had
     * not completed, because completed vends already reported through didDropProduct.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onGattDisconnected(final BluetoothGatt gatt)
    {
        final BCVendingMachineImpl machine = findMachine(gatt.getDevice());
        if (machine == null)
        {
            return;
        }

        BluetoothLogger.info("BCBluetoothManager", String.format("Disconnected from vending machine '%s'.", machine.getName()));

        boolean notify = machine.getState() != BCVendingMachineState.VENDING_COMPLETE;

        machine.setState(BCVendingMachineState.NOT_CONNECTED);

        if (!notify)
        {
            return;
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (internalCallback != null)
                {
                    internalCallback.didDisconnectFromVendingMachine(machine, null);
                }
            }
        });
    }

    /**
     * Errors before a product is chosen report a connection failure; errors after choosing or
     * paying report a drop failure. Other states leave the machine as it is and report nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onGattError(BluetoothGatt gatt)
    {
        final BCVendingMachineImpl machine = findMachine(gatt.getDevice());
        if (machine == null)
        {
            return;
        }

        switch (machine.getState())
        {
            case TRYING_TO_CONNECT:
            case CONNECTED:
            case NOT_CONNECTED:
                machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (internalCallback != null)
                        {
                            internalCallback.didConnectToVendingMachine(machine, new BCRestException(
                                    context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                        }
                    }
                });
                break;
            case APP_PRODUCT_SELECTED:
            case PRODUCT_SELECTED:
            case PAYMENT_DONE:
                machine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (internalCallback != null)
                        {
                            internalCallback.didDropProduct(new BCRestException(
                                    context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                        }
                    }
                });
                break;
        }
    }

    protected void setInternalCallback(BCBluetoothManagerCallbackInternal callback)
    {
        internalCallback = callback;
    }

    /**
     * False before initialize has set a context, and on devices without the BLE feature.
     */
    @Override
    public boolean hardwareSupportsBluetooth()
    {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void setCallback(BCBluetoothManagerCallback bleCallback)
    {
        callback = bleCallback;
    }

    protected boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Each method takes a null exception on success and a non-null one on failure.
     */
    protected interface BCBluetoothManagerCallbackInternal
    {
        void didDropProduct(@Nullable Exception exception);

        void requestPayment(@Nullable Exception exception);

        void didConnectToVendingMachine(BCVendingMachineImpl machine, @Nullable Exception exception);

        void didDisconnectFromVendingMachine(BCVendingMachineImpl machine, @Nullable Exception exception);
    }
}
