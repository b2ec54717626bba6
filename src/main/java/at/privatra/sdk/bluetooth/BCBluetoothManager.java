package at.privatra.sdk.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Common interface for the BCBluetoothManagerImpl: scans for vending machines over Bluetooth LE.
 */
public interface BCBluetoothManager {

    /**
     * Chooses which string resource supplies the REST root url of the vending machine service.
     */
    enum Environment {

        PRODUCTION,
        SANDBOX,
        STAGING;

        protected String getRestRootUrl(Context context) {
            switch (this) {
                case SANDBOX:
                {
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_sandbox);
                }
                case STAGING:
                {
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_staging);
                }
                default:
                {
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_production);
                }
            }
        }

        /**
         * Returns an android.util.Log priority threshold; production returns the value above every
         * Log level.
         */
        protected int getLogLevel() {
            switch (this) {
                case SANDBOX:
                case STAGING:
                {
                    return Log.DEBUG;
                }
                default:
                {
                    return 9;
                }
            }
        }
    }

    interface BCBluetoothManagerCallback {

        void didFindVendingMachine(BCVendingMachine vendingMachine);

        void didFinishScanForVendingMachines(List<BCVendingMachine> vendingMachines, Exception exception);

        void onBluetoothPermissionMissing(String[] permissions);
    }

    /**
     * Holds the single BCBluetoothManagerImpl. Every init and get return this same object.
     */
    class Instance {
        private static BCBluetoothManagerImpl instance;

        protected static BCBluetoothManagerImpl getInstance() {
            if (instance == null) {
                instance = new BCBluetoothManagerImpl();
            }

            return instance;
        }

        /**
         * Initializes the manager; only the first call sets the context and environment.
         */
        public static BCBluetoothManager init(Context context, Environment environment) {
            return init(context, environment, null);
        }

        /**
         * As init(context, environment); in STAGING a non-empty stagingEndpoint replaces the
         * default staging endpoint in the REST root url.
         */
        public static BCBluetoothManager init(Context context, Environment environment, String stagingEndpoint) {
            BCBluetoothManagerImpl instance = getInstance();
            instance.initialize(context, environment, stagingEndpoint);
            return instance;
        }

        public static BCBluetoothManager get() {
            return getInstance();
        }
    }

    void startScanForVendingMachines();

    void stopScanForVendingMachines();

    boolean hardwareSupportsBluetooth();

    void setCallback(BCBluetoothManagerCallback callback);
}
