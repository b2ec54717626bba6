/*
 * Holds one vending machine's catalogue data, parsed from JSON, together with its Bluetooth
 * session data, and relays between the app and the shared Bluetooth manager. App calls such as
 * connect, didSelectProduct, finalizePayment and disconnect are forwarded to the manager
 * singleton. The manager reports back through the internal callback interface, and this class
 * passes those events on to the app's connection and product callbacks. Those two callbacks are
 * static, so they are shared by every instance. The whole state can be written to and restored
 * from an Android Parcel.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vending Machine containing all the necessary data for the purchase/bluetooth internals.
 * This class belongs to the SDK internal implementation, the real interface to use is {@link BCVendingMachine}.
 */
class BCVendingMachineImpl implements BCVendingMachine, BCBluetoothManagerImpl.BCBluetoothManagerCallbackInternal, Parcelable {
    /**
     * Static, like the product callback below: setting one on any instance replaces it for all
     * instances, and only the last one set receives events.
     */
    private static BCVendingMachineConnectionCallback connectionCallback;
    private static BCVendingMachineProductCallback productCallback;
    private int machineId;
    private String name;
    private Date createdAt;
    private Date updatedAt;
    private int merchantId;
    private String branch;
    private int stateCode;
    private List<BCVendingMachineProduct> products;
    private BluetoothDevice device;
    private byte[] sessionKey;
    protected byte[] sharedSecret;
    private BCVendingMachineState state;
    private String merchant;
    private int amount;
    private String currency;
    private String reference;
    private String token;
    private String address;
    private boolean paymentPending;

    protected void setState(BCVendingMachineState state) {
        this.state = state;
    }

    protected void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    protected void setAmount(int amount) {
        this.amount = amount;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    public BCVendingMachineImpl() {
    }

    /**
     * Keys that are absent or JSON null leave their field at its default of 0 or null. Only the
     * name falls back, first to defaultName and then to "Unnamed". Both dates are parsed in the
     * long format of BCDateTimeUtil.
     */
    public BCVendingMachineImpl(String defaultName, JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("id")) {
            machineId = jsonObject.getInt("id");
        }
        if (!jsonObject.isNull("name")) {
            name = jsonObject.getString("name");
        } else {
            name = defaultName != null ? defaultName : "Unnamed";
        }
        if (!jsonObject.isNull("created_at")) {
            createdAt = BCDateTimeUtil.dateFromString(jsonObject.getString("created_at"), BCDateTimeUtil.DATE_FORMAT_LONG);
        }
        if (!jsonObject.isNull("updated_at")) {
            updatedAt = BCDateTimeUtil.dateFromString(jsonObject.getString("updated_at"), BCDateTimeUtil.DATE_FORMAT_LONG);
        }
        if (!jsonObject.isNull("merchant_id")) {
            merchantId = jsonObject.getInt("merchant_id");
        }
        if (!jsonObject.isNull("branch")) {
            branch = jsonObject.getString("branch");
        }
    }

    /**
     * The address is stored before connecting. This instance is registered as the manager's
     * internal callback first, so that the connection results reach it.
     */
    @Override
    public void connect(String address) {
        this.address = address;
        BCBluetoothManager.Instance.getInstance().setInternalCallback(this);
        BCBluetoothManager.Instance.getInstance().connect(this);
    }

    /**
     * Forwards only when the event concerns this very instance, compared by identity, and only if
     * a connection callback is set.
     */
    @Override
    public void didConnectToVendingMachine(BCVendingMachineImpl vendingMachine, Exception exception) {
        if (vendingMachine == this && BCVendingMachineImpl.connectionCallback != null) {
            BCVendingMachineImpl.connectionCallback.didConnect(this, exception);
        }
    }

    @Override
    public void didDisconnectFromVendingMachine(BCVendingMachineImpl vendingMachine, Exception exception) {
        if (vendingMachine == this && BCVendingMachineImpl.connectionCallback != null) {
            BCVendingMachineImpl.connectionCallback.didDisconnect(this, exception);
        }
    }

    /**
     * Unlike the connection events, this method and requestPayment make no instance check; a set
     * product callback always receives this instance.
     */
    @Override
    public void didDropProduct(Exception exception) {
        if (BCVendingMachineImpl.productCallback != null) {
            BCVendingMachineImpl.productCallback.didDropProduct(this, exception);
        }
    }

    /**
     * Copies the references into a new list, so later changes to the caller's list don't affect
     * this machine, although the product objects themselves are shared. The element type is
     * widened to the interface.
     */
    protected void setProducts(List<BCVendingMachineProductImpl> products) {
        this.products = new ArrayList<BCVendingMachineProduct>();
        this.products.addAll(products);
    }

    @Override
    public void didSelectProduct(BCVendingMachineProduct product) {
        BCBluetoothManagerImpl manager = BCBluetoothManager.Instance.getInstance();

        manager.startPurchase(product);
    }

    @Override
    public void requestPayment(Exception exception) {
        if (BCVendingMachineImpl.productCallback != null) {
            BCVendingMachineImpl.productCallback.requestPayment(this, exception);
        }
    }

    @Override
    public void finalizePayment(String reference, String message) {
        BCBluetoothManagerImpl manager = BCBluetoothManager.Instance.getInstance();
        manager.finalizePayment(reference, message);
    }

    @Override
    public void cancelPayment() {
        BCBluetoothManager.Instance.getInstance();
    }

    @Override
    public void disconnect() {
        BCBluetoothManagerImpl manager = BCBluetoothManager.Instance.getInstance();
        manager.resetConnection();
    }

    /**
     * Uses the Bluetooth device name, or returns null while no device is set.
     */
    @Override
    public String getSSID() {
        if (device != null) {
            return device.getName();
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, so a new field has to be
     * added at the same position in both. state must be non-null, since its name is written;
     * paymentPending goes out as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.machineId);
        dest.writeString(this.name);
        dest.writeSerializable(this.createdAt);
        dest.writeSerializable(this.updatedAt);
        dest.writeInt(this.merchantId);
        dest.writeString(this.branch);
        dest.writeInt(this.stateCode);
        dest.writeTypedList(products);
        dest.writeParcelable(this.device, flags);
        dest.writeByteArray(this.sessionKey);
        dest.writeByteArray(this.sharedSecret);
        dest.writeString(this.state.name());
        dest.writeString(this.merchant);
        dest.writeInt(this.amount);
        dest.writeString(this.currency);
        dest.writeString(this.reference);
        dest.writeString(this.token);
        dest.writeString(this.address);
        dest.writeByte(paymentPending ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. The state is restored with
     * valueOf on its name, the flag counts as true for any non-zero byte, and products are rebuilt
     * with BCVendingMachineProduct.CREATOR.
     */
    protected BCVendingMachineImpl(Parcel in) {
        this.machineId = in.readInt();
        this.name = in.readString();
        this.createdAt = (Date) in.readSerializable();
        this.updatedAt = (Date) in.readSerializable();
        this.merchantId = in.readInt();
        this.branch = in.readString();
        this.stateCode = in.readInt();
        this.products = in.createTypedArrayList(BCVendingMachineProduct.CREATOR);
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.sessionKey = in.createByteArray();
        this.sharedSecret = in.createByteArray();
        this.state = BCVendingMachineState.valueOf(in.readString());
        this.merchant = in.readString();
        this.amount = in.readInt();
        this.currency = in.readString();
        this.reference = in.readString();
        this.token = in.readString();
        this.address = in.readString();
        this.paymentPending = in.readByte() != 0;
    }

    protected void setPaymentPending(boolean paymentPending) {
        this.paymentPending = paymentPending;
    }

    @Override
    public void setConnectionCallback(BCVendingMachineConnectionCallback connectionCallback) {
        BCVendingMachineImpl.connectionCallback = connectionCallback;
    }

    @Override
    public void setProductCallback(BCVendingMachineProductCallback productCallback) {
        BCVendingMachineImpl.productCallback = productCallback;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    protected void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    protected BluetoothDevice getDevice() {
        return device;
    }

    protected byte[] getSessionKey() {
        return sessionKey;
    }

    protected void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public String getMerchant() {
        return merchant;
    }

    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    protected String getReference() {
        return reference;
    }

    protected void setReference(String reference) {
        this.reference = reference;
    }

    protected boolean isPaymentPending() {
        return paymentPending;
    }

    protected String getAddress() {
        return address;
    }

    @Override
    public String getToken() {
        return token;
    }

    protected void setToken(String token) {
        this.token = token;
    }

    /**
     * Falls back to the device name, and then to "Unnamed", when no name is set. The JSON
     * constructor always assigns a name, so this fallback only applies to machines built another
     * way or given a null name.
     */
    @Override
    public String getName() {
        String vendingMachineName = name;
        if (vendingMachineName == null) {
            vendingMachineName = getSSID() != null ? getSSID() : "Unnamed";
        }
        return vendingMachineName;
    }

    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the internal list itself, not a copy; it is null until products are set.
     */
    @Override
    public List<BCVendingMachineProduct> getProducts() {
        return products;
    }

    @Override
    public BCVendingMachineState getState() {
        return state;
    }
}
