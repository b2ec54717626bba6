package at.privatra.sdk.token;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Common interface for the BCTokenManagerImpl.
 */
public interface BCTokenManager {

    /**
     * Chooses which string resources supply the endpoints, host and host CA. The default branches
     * return the production values.
     */
    enum Environment {

        PRODUCTION,
        SANDBOX,
        STAGING;

        /**
         * Each getter reads an app string resource, so it needs a Context, and the values come
         * from resources rather than code.
         */
        protected String getBaseEndpoint(Context context) {
            switch (this) {
                case PRODUCTION:
                {
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_production);
                }
                case SANDBOX:
                {
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_sandbox);
                }
                case STAGING:
                {
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_staging);
                }
                default:
                {
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_production);
                }
            }
        }

        protected String getSocketEndpoint(Context context) {
            switch (this) {
                case PRODUCTION:
                {
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_production);
                }
                case SANDBOX:
                {
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_sandbox);
                }
                case STAGING:
                {
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_staging);
                }
                default:
                {
                    return context.getString(R.string.privatra_sdk_token_socket_endpoint_production);
                }
            }
        }

        protected String getHost(Context context) {
            switch (this) {
                case PRODUCTION:
                {
                    return context.getString(R.string.privatra_sdk_token_host_production);
                }
                case SANDBOX:
                {
                    return context.getString(R.string.privatra_sdk_token_host_sandbox);
                }
                case STAGING:
                {
                    return context.getString(R.string.privatra_sdk_token_host_staging);
                }
                default:
                {
                    return context.getString(R.string.privatra_sdk_token_host_production);
                }
            }
        }

        /**
         * Returns the CA resource for the same environment as getHost, so both change together
         * when an environment is added.
         */
        protected String getHostCA(Context context) {
            switch (this) {
                case PRODUCTION:
                {
                    return context.getString(R.string.privatra_sdk_token_host_ca_production);
                }
                case SANDBOX:
                {
                    return context.getString(R.string.privatra_sdk_token_host_ca_sandbox);
                }
                case STAGING:
                {
                    return context.getString(R.string.privatra_sdk_token_host_ca_staging);
                }
                default:
                {
                    return context.getString(R.string.privatra_sdk_token_host_ca_production);
                }
            }
        }


        /**
         * Returns an android.util.Log priority threshold. SANDBOX and STAGING return DEBUG, while
         * production and the default branch return the value above every Log level.
         */
        protected int getLogLevel() {
            switch (this) {
                case PRODUCTION:
                {
                    // higher than any android.util.Log priority
                    return 9;
                }
                case SANDBOX:
                {
                    return Log.DEBUG;
                }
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

    interface BCTokenResultCallback<T> {
        void onResult(T result);
        void onError(BCTokenException e);
    }

    /**
     * Authentication outcomes carry BCTokenFingerprintException, while unlock errors carry the
     * broader BCTokenException.
     */
    interface BCTokenFingerprintCallback {

        void onUnlockResult(Boolean success);

        void onUnlockError(BCTokenException e);

        void onAuthenticationSucceeded();

        void onAuthenticationError(BCTokenFingerprintException e);

        void onAuthenticationFailed(BCTokenFingerprintException e);
    }

    interface BCTokenApproveResultCallback {

        void onResult(String cardId, String transactionId);
        void onError(BCTokenException e);
    }

    /**
     * onRequestPaymentConfirmation receives the card id as a long, whereas the other methods here
     * pass card ids as strings.
     */
    interface BCTokenPaymentCallback {
        void onRequestPaymentConfirmation(String transactionId, long cardId, boolean pinRequired, int deductionType, String iban, String name, String currency, boolean requiresReEntry, int[] denominations, BCTransactionType transactionType);
        void onPaymentDidFail(String cardId, int reference, String currency, String amount, String reason);
        void onPaymentDidSucceed(String cardId, int reference, String currency, String amount, String reason);
        void onReceiveNotification(String notificationId, long reference, String text, String status, BCNotificationType type);
        void onMerchantTokenUpdate(BCMerchantTokenMessage status);
        void onRequestMerchantTokenConfirmation(String notificationCardId, long notificationReference, String notificationId, int cardId, String reference, String text, String currency);
        void onTokenBurned(String cardId, boolean burned);
    }

    interface BCTokenLoyalityCallback {
        void onReceiveLoyaltyNotification();
    }

    interface BCTokenResetCallback {
        void onError(BCTokenException e);
        void onReset();
        void onResetInvalidKeystore();
    }

    /**
     * Holds the single BCTokenManagerImpl. Every init overload and get return this same object, so
     * a later init runs its initializer on the existing instance.
     */
    class Instance {
        private static TokenManagerImpl instance;

        /**
         * Returns the singleton instance, creating it on first use.
         *
         * @return manager instance
         */
        protected static TokenManagerImpl getInstance() {
            // Created lazily on first use and never replaced afterwards, so its state persists
            // across init calls.
            if(instance == null) {
                instance = new TokenManagerImpl();
            }

            return instance;
        };

        /**
         * Initializes the SDK with the given random mode
         * @param context application context
         * @param environment execution environment
         * @param randomMode random string reset mode
         * @return manager instance
         */
        public static BCTokenManager init(Context context, Environment environment, @NonNull BCTokenResetCallback resetCallback, BCRandomMode randomMode) throws BCTokenException {

            // The init overloads differ only in which initializer runs: random mode, domain,
            // domain with tag, or default.
            TokenManagerImpl instance = getInstance();
            instance.setupWithRandomMode(context, environment, resetCallback, randomMode);
            return instance;
        };

        /**
         * Initializes the SDK with the given domain.
         * @param context application context
         * @param environment execution environment
         * @param domain dedicated domain of the app
         * @return manager instance
         * @throws BCTokenException in case of an error
         */
        public static BCTokenManager init(Context context, Environment environment, @NonNull BCTokenResetCallback resetCallback, BCDomain domain) throws BCTokenException {
            TokenManagerImpl instance = getInstance();
            instance.setupWithDomain(context, environment, resetCallback, domain);
            return instance;
        };

        /**
         * Initializes the SDK with the given domain and tag.
         * @param context application context
         * @param environment execution environment
         * @param domain dedicated domain of the app
         * @param tag tag
         * @return manager instance
         * @throws BCTokenException in case of an error
         */
        public static BCTokenManager init(Context context, Environment environment, @NonNull BCTokenResetCallback resetCallback, BCDomain domain, String tag) throws BCTokenException {
            TokenManagerImpl instance = getInstance();
            instance.setupWithProfile(context, environment, resetCallback, domain, tag);
            return instance;
        };

        /**
         * Initializes the SDK with the default settings.
         * @param context application context
         * @param environment execution environment
         * @return manager instance
         * @throws BCTokenException in case of an error
         */
        public static BCTokenManager init(Context context, Environment environment, @NonNull BCTokenResetCallback resetCallback) throws BCTokenException {
            TokenManagerImpl instance = getInstance();
            instance.setup(context, environment, resetCallback);
            return instance;
        }

        /**
         * Returns the singleton instance of the SDK.
         * Throws BCTokenSDKNotInitializedException when the SDK is not initialized
         * @return manager instance
         * @throws BCTokenSDKNotInitializedException
         */
        public static BCTokenManager get() throws BCTokenException {
            // Unlike init, get never initializes. It throws BCTokenSDKNotInitializedException
            // until isInitialized reports true.
            TokenManagerImpl instance = getInstance();
            if(!instance.isInitialized()) {
                throw new BCTokenSDKNotInitializedException();
            }

            return instance;
        }
    };

    /**
     * Resets the SDK.
     */
    void reset() throws BCTokenException;

    /**
     * Resets the SDK without notification.
     */
    void resetWithoutNotification() throws BCTokenException;

    /**
     * Sets the callback method which is called when the SDK is fully reset
     */
    void setResetCallback(BCTokenResetCallback callback);

    /**
     * Removes the callback method
     */
    void unregisterResetCallback(BCTokenResetCallback callback);

    /**
     * Sets up a new pin value.
     * @param pin new pin
     * @param callback call the callback function if the setup has been completed
     * @throws BCTokenException in case of an unexpected error
     */
    void setupPin(byte[] pin, String token, String cardId, boolean requireFingerprint, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void setupPin(byte[] pin, String token, boolean requireFingerprint, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void setupSDKWithBiometricsOnly(String token, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Unlocks the app with the given pin
     * @param pin validation pin
     * @param callback call the callback function if the unlock has been completed
     * @throws BCTokenException in case of an unexpected error
     */
    void unlockWithPin(byte[] pin, boolean showNotificationWarnings, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Unlocks the app with the fingerprint.
     * @param callback call the callback function if the unlock has been completed
     * @throws BCTokenException in case of an unexpected error
     */
    void unlockWithFingerprint(BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Used to stop unlocking with the fingerprint
     */
    void stopUnlockWithFingerprint() throws BCTokenException;

    /**
     * Unlocks the app with biometrics.
     * This method requires a FragmentActivity to display the biometric prompt.
     * @param callback call the callback function if the unlock has been completed
     * @throws BCTokenException in case of an unexpected error
     */
    void unlockWithBiometric(FragmentActivity fragmentActivity, BCBiometricPromptInfo info, BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Used to stop unlocking with biometrics
     */
    void stopUnlockWithBiometric() throws BCTokenException;

    /**
     * locks the application
     *
     * @throws BCTokenException in case of an unexpected error
     * @return true in case the locking was successful
     */
    boolean lock() throws BCTokenException;

    /**
     * Sets up a new pin value.
     */
    void setupPin(byte[] pin, String token, String cardId, boolean requireFingerprint, byte[] microKey, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Deactivates the fingerprint
     */
    boolean deactivateFingerprint() throws BCTokenException;

    /**
     * Returns the length of the registered Pin
     */
    int getPinLength() throws BCTokenException;

    void setCardIndex(int resultId);

    void requestDiscoverViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestVasPaymentSuccessUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestTimelineViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestTermsOfConditionsUrl(BCTokenResultCallback<String> callback);

    void changePin(byte[] oldPin, byte[] newPin, boolean isAppStarted, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void requestPortalUrlForCard(String cardId, String topUpValue, BCPortalDeepLink fragment, BCTokenResultCallback<String> callback) throws BCTokenException;

    void postQRCode(String content, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(String content, String type, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(String content, String topUpValue, String type, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void getBottomSheetWebViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestLoyaltyClaimToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    String getActiveUserId() throws BCTokenException;

    void requestCardRequestToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestOnboardingUrl(String id, BCTokenResultCallback<String> callback) throws BCTokenException;

    void removeCard(String cardId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void getRetailerDetail(String token, BCTokenResultCallback<BCRetailer> callback) throws BCTokenException;

    BCLoyaltyNotification getValidatedLoyaltyNotification() ;

    void clearLoyaltyNotification();

    int getNumOfFailedUnlocks() throws BCTokenException;

    int getNumOfMaxUnlockAttempts();

    boolean isUnlocked();

    BCSdkState getState();

    /**
     * requests a list of available cards
     *
     * @param callback called after the operation is completed
     * @throws BCTokenException in case of unexpected errors
     */
    List<BCCard> getCards(BCTokenResultCallback<List<BCCard>> callback) throws BCTokenException;

    boolean isFingerprintActive() throws BCTokenException;

    boolean isFingerprintAvailable();

    /**
     * Returns the offline available cards.
     * @return list of available offline cards
     * @throws BCTokenException in case a unexpected error occurs
     */
    List<BCCard> getOfflineCards() throws BCTokenException;

    Environment getEnvironment();

    void acceptLegalTerms();


    int getLastCardIndex();

    /**
     * Registers an event callback.
     *
     * @param callback to register
     */
    void setPaymentCallback(BCTokenPaymentCallback callback);

    /**
     * Unregisters an event callback.
     *
     * @param listener to unregister
     */
    void unregisterPaymentCallback(BCTokenPaymentCallback listener);

    /**
     * Registers an event callback.
     *
     * @param listener to register
     */
    void setLoyalityCallback(BCTokenLoyalityCallback listener);

    /**
     * Unregisters an event callback.
     *
     * @param listener to unregister
     */
    void unregisterLoyaltyCallback(BCTokenLoyalityCallback listener);


    void approvePayment(String transactionId, String token, BCTokenApproveResultCallback resultCallback) throws BCTokenException;

    void cancelPayment(long reference, String token, BCTokenResultCallback<Boolean> resultCallback) throws BCTokenException;

    void acknowledgeNotification(long reference, BCAcknowledgeType acknowledgeType, BCTokenResultCallback<Boolean> resultCallback) throws BCTokenException;

    void approveMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> resultCallback) throws BCTokenException;

    void cancelMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> resultCallback) throws BCTokenException;

    /**
     * Returns the blue code id of the current user
     * @return blue code id of the current user
     * @throws BCTokenException
     */
    String getPrivaTraID() throws BCTokenException;

    /**
     * Returns the portal url for the current user
     * @param callback callback
     * @throws BCTokenException
     */
    void getPortalUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void approvePayment(long paymentReference, String merchantReference, int amount, BCTokenResultCallback<Boolean> resultCallback) throws BCTokenException;

    /**
     * Returns the url to onboard a new card
     * @param callback
     * @throws BCTokenException
     */
    void getNewCardUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    BCCard getCardDetail(String cardId, BCTokenResultCallback<BCCard> callback) throws BCTokenException;

    String requestBarcodeForCard(final String cardId, BCTokenResultCallback<BCBarcode> callback) throws BCTokenException;

    void requestTutorial(BCTokenResultCallback<BCTutorial> callback) throws BCTokenException;

    /**
     * Returns the available menu items for the card with the given key.
     *
     * @param key Key of the card.
     * @param callback BCCardMenu with the available menu items.
     */
    void requestCardMenuItemsForCard(String key, BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    /**
     * Returns the available menu items.
     *
     * @param callback BCCardMenu with the available menu items.
     */
    void requestCardMenus(BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    /**
     * Sets the languages for the SDK.
     * @param customLanguages customLanguages
     */
    LocaleListCompat setLanguages(List<BCLanguage> customLanguages);

    /**
     * Returns the ui configuration for the SDK.
     * @throws BCTokenException in case of an error
     * @return ui sdk config
     */
    BCUiSdkConfig getUiSdkConfig() throws BCTokenException;

    /**
     * Indicates if the user has loaded at least one card.
     *
     * @param callback called after the operation is completed
     */
    void hasOnboardedCards(BCTokenResultCallback<Boolean> callback);

    /**
     * Returns true if the user has enabled custom text or not
     * @return true if the user has enabled custom text provider
     * @throws BCTokenException in case of unexpected error
     */
    boolean isEnableExtendedCustomTextProvider() throws BCTokenException ;


    /**
     * Returns true if the showDefaultCard is true or not
     * @return true if the showDefaultCard is true
     * @throws BCTokenException in case of unexpected error
     */
    boolean isShowDefaultCard() throws BCTokenException ;

    /**
     * Returns true if the showCardSettings is true or not
     * @return true if the showCardSettings is true
     * @throws BCTokenException in case of unexpected error
     */
    boolean isShowCardSettings() throws BCTokenException ;

    /**
     * Returns the existing legal information object.
     */
    @Nullable
    BCLegal getLegal();

    /**
     * Load the legal information object.
     * @param callback callback to access the stored legals
     */
    void syncLegal(BCTokenResultCallback<BCLegal> callback);

    /**
     * Sets a custom legal provider.
     */
    void setCustomLegalProvider(@Nullable BCCustomLegalProvider customLegalProvider);

    /**
     * @return Privacy url
     */
    @Nullable
    String getPrivacyUrl();
}
