/*
 * Declares the contract of one vending machine session. An implementation gets its listeners
 * through setConnectionCallback and setProductCallback, is driven by connect, didSelectProduct,
 * finalizePayment, cancelPayment and disconnect, and reports back through the two nested callback
 * interfaces. Each callback method passes the machine together with an Exception parameter. The
 * getters expose the machine's name, SSID, products and state, and the payment's amount, currency,
 * merchant and token.
 */
package at.privatra.sdk.bluetooth;

import java.util.List;

/**
 * A vending machine found by the BCBluetoothManager scan.
 */
public interface BCVendingMachine {

    interface BCVendingMachineConnectionCallback {

        void didConnect(BCVendingMachine vendingMachine, Exception exception);

        void didDisconnect(BCVendingMachine vendingMachine, Exception exception);
    }

    interface BCVendingMachineProductCallback {

        void didDropProduct(BCVendingMachine vendingMachine, Exception exception);

        void requestPayment(BCVendingMachine vendingMachine, Exception exception);
    }

    /**
     * @param address the card barcode the payment is made with
     */
    void connect(String address);

    void didSelectProduct(BCVendingMachineProduct product);

    void finalizePayment(String reference, String message);

    void cancelPayment();

    void disconnect();

    String getSSID();

    void setConnectionCallback(BCVendingMachineConnectionCallback connectionCallback);

    void setProductCallback(BCVendingMachineProductCallback productCallback);

    int getAmount();

    String getCurrency();

    String getMerchant();

    String getToken();

    String getName();

    List<BCVendingMachineProduct> getProducts();

    BCVendingMachineState getState();
}
