/*
 * Exercises BCTokenManager end to end through Robolectric against a PaymentService added to a
 * StandInServer, after AndroidKeyStoreStandIn.install(). Before each test, four process-wide
 * singletons are reset by reflection, a server is started and the manager is built with a reset
 * callback that queues "reset". Callback APIs become plain values through await, which idles the
 * main looper and polls a queue until onResult or onError arrives, rethrowing errors so
 * assertFails can check their type. Channel pushes go through listen and event: listen waits for
 * the wallet's channel join and logs each payment callback as a list headed by its kind, and event
 * takes the next list of a given kind.
 */
package at.privatra.sdk.token

import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.os.Looper
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import standin.AndroidKeyStoreStandIn
import standin.PaymentService
import standin.StandInServer
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * BCTokenManager as an app uses it, against the stand-in payment service (STAGING, its host as the override).
 */
@RunWith(RobolectricTestRunner::class)
class BCTokenManagerTest {
    /**
     * Four bytes, so setupPinRegistersTheWallet expects pinLength 4.
     */
    private val pin = "1234".toByteArray()
    private lateinit var server: StandInServer
    private lateinit var service: PaymentService
    private lateinit var manager: BCTokenManager
    /**
     * Only onReset adds to it; resetDeletesTheWallet expects one entry after reset and none after
     * resetWithoutNotification.
     */
    private val resets = LinkedBlockingQueue<String>()
    /**
     * A getter, so each use fetches the current application's ConnectivityManager;
     * withoutNetworkNothingIsSent clears its active network through the shadow.
     */
    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun start() {
        // the SDK keeps process-wide singletons; each test starts from a fresh install
        listOf(BCTokenManager.Instance::class.java to "instance", BCTokenSharedPreferencesManager::class.java to "instance",
            Lib__Foreground::class.java to "instance", BCLegalRepository::class.java to "sharedInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        // Installed before Instance.init, so the new manager runs against it from its first call.
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(0)
        service = PaymentService(server)
        // The service is added before the manager is built, so the manager's first requests
        // already find it.
        server.add(service)
        // BCDomain.BCE and the server's hostAndPort follow the reset callback; only onReset
        // records anything, while errors and invalid-keystore resets are ignored.
        manager = BCTokenManager.Instance.init(RuntimeEnvironment.getApplication(), BCTokenManager.Environment.STAGING,
            object : BCTokenManager.BCTokenResetCallback {
                override fun onError(e: BCTokenException) {}
                override fun onReset() { resets.add("reset") }
                override fun onResetInvalidKeystore() {}
            }, BCDomain.BCE, server.hostAndPort())
    }

    @After
    fun stop() {
        // Only a registered wallet is locked; tests that reset or never register end in another
        // state and skip this.
        if (manager.state == BCSdkState.SDK_REGISTERED) manager.lock()
        server.close()
    }

    /** Runs the call and waits, running the main looper, for its callback's answer. */
    private fun <T> await(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T {
        // A blocking queue, so the callback can fill it from any thread while this thread polls.
        val answers = LinkedBlockingQueue<Result<T>>()
        call(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(result: T) { answers.add(Result.success(result)) }
            override fun onError(e: BCTokenException) { answers.add(Result.failure(e)) }
        })
        // Up to 2000 rounds of idling the main looper plus a 10 ms poll, about 20 s, so callbacks
        // posted to the main thread get to run; getOrThrow rethrows an onError exception to the
        // caller.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it.getOrThrow() }
        }
        // Reached only when neither onResult nor onError came within all rounds.
        throw AssertionError("no answer")
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    private fun waitFor(condition: () -> Boolean) {
        // Unlike await, it gives up silently after 1000 rounds, so callers assert the state
        // themselves afterwards.
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * setupPin must answer true; single() then fails if the service holds no wallet or more than
     * one, and that wallet id is returned.
     */
    private fun register(): String {
        assertEquals(true, await<Boolean> { manager.setupPin(pin, "host.example", false, it) })
        return service.wallets().single()
    }

    /**
     * Passes only if the block throws a BCTokenException of type E: another BCTokenException fails
     * the assertTrue with its description, other exceptions propagate, and no exception at all
     * fails with the type's name.
     */
    private inline fun <reified E : BCTokenException> assertFails(block: () -> Unit) {
        try {
            block()
        } catch (e: BCTokenException) {
            assertTrue("got $e", e is E)
            return
        }
        throw AssertionError("no ${E::class.simpleName}")
    }

    @Test
    fun setupPinRegistersTheWallet() {
        register()
        assertEquals(BCSdkState.SDK_REGISTERED, manager.state)
        assertTrue(manager.isUnlocked)
        // pinLength follows the PIN's byte count: 4 here, 6 after changePin.
        assertEquals(4, manager.pinLength)
        // the socket joins the wallet's channel
        assertEquals(1, service.received(service.wallets().single(), "phx_join", 10000).size)
    }

    @Test
    fun aWrongPinIsRefusedAndCountedTheRightOneUnlocks() {
        register()
        // Locked first, so the wrong PIN is tried against a locked wallet; the failure counter
        // then goes 1, back to 0 on success, then 1 again.
        manager.lock()
        assertFails<BCTokenSDKLockedException> { await<Boolean> { manager.unlockWithPin("9999".toByteArray(), false, it) } }
        assertEquals(1, manager.numOfFailedUnlocks)
        assertEquals(true, await<Boolean> { manager.unlockWithPin(pin, false, it) })
        assertEquals(0, manager.numOfFailedUnlocks)
        // refused while unlocked too
        assertFails<BCTokenSDKLockedException> { await<Boolean> { manager.unlockWithPin("9999".toByteArray(), false, it) } }
        // A correct unlock resets the counter but does not exempt later wrong attempts.
        assertEquals(1, manager.numOfFailedUnlocks)
    }

    @Test
    fun theFifthWrongPinWipesTheWallet() {
        register()
        manager.lock()
        // Each of the numOfMaxUnlockAttempts wrong tries is refused with the locked exception; the
        // wipe that follows finishes asynchronously, hence the waitFor.
        repeat(manager.numOfMaxUnlockAttempts) {
            assertFails<BCTokenSDKLockedException> { await<Boolean> { manager.unlockWithPin("0000".toByteArray(), false, it) } }
        }
        waitFor { manager.state == BCSdkState.SDK_NEW }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        // Back in SDK_NEW, unlocking is not allowed at all, and with a null callback the refusal
        // is thrown directly.
        assertFails<BCTokenNotAllowedException> { manager.unlockWithPin(pin, false, null) }
    }

    @Test
    fun changePinNeedsTheOldPin() {
        register()
        val newPin = "567890".toByteArray()
        // The wallet is still unlocked from registration, yet a wrong old PIN is refused
        // synchronously.
        assertFails<BCTokenSDKLockedException> { manager.changePin("9999".toByteArray(), newPin, false, null) }
        assertEquals(true, await<Boolean> { manager.unlockWithPin(pin, false, it) })
        assertEquals(true, await<Boolean> { manager.changePin(pin, newPin, false, it) })
        assertEquals(6, manager.pinLength)
        manager.lock()
        // Only the new six-digit PIN unlocks after the change.
        assertEquals(true, await<Boolean> { manager.unlockWithPin(newPin, false, it) })
        // the service took the new secret: barcodes still come
        val card = service.addCard(service.wallets().single(), "Main account")
        // The card added on the service appears through getCards; its reference, not its id, is
        // what requestBarcodeForCard takes.
        val reference = await<List<BCCard>> { manager.getCards(it) }.single().reference
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(reference, it) }
        assertEquals(service.barcodes(card).last(), barcode.onlineLongCode)
    }

    @Test
    fun signatureModeSignsTheRequests() {
        // Switched on before register, so wallet setup and every later request run in signature
        // mode and getCards must still succeed.
        service.setSignatureMode(true)
        val cardId = service.addCard(register(), "Main account")
        assertEquals(listOf(cardId), await<List<BCCard>> { manager.getCards(it) }.map { it.id })
    }

    @Test
    fun aWalletSetUpWithBiometricsOnlyIsUnlockedByFingerprintUntilItIsDeactivated() {
        // No PIN at all here; the setup leaves fingerprint active.
        assertEquals(true, await<Boolean> { manager.setupSDKWithBiometricsOnly("host.example", it) })
        assertTrue(manager.isFingerprintActive)
        manager.lock()
        val unlocked = LinkedBlockingQueue<Any>()
        // Every callback except onAuthenticationSucceeded adds to the queue, so the first entry is
        // either the unlock result or the error that ended the attempt.
        manager.unlockWithFingerprint(object : BCTokenManager.BCTokenFingerprintCallback {
            override fun onUnlockResult(success: Boolean) { unlocked.add(success) }
            override fun onUnlockError(e: BCTokenException) { unlocked.add(e) }
            override fun onAuthenticationSucceeded() {}
            override fun onAuthenticationError(e: BCTokenFingerprintException) { unlocked.add(e) }
            override fun onAuthenticationFailed(e: BCTokenFingerprintException) { unlocked.add(e) }
        })
        // The shadow FingerprintManager reports a successful authentication, which lets the
        // pending unlockWithFingerprint finish.
        Shadow.extract<ShadowFingerprintManager>(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager::class.java))
            .authenticationSucceeds()
        waitFor { unlocked.isNotEmpty() }
        // The entry must be true from onUnlockResult, not an exception.
        assertEquals(true, unlocked.poll())
        assertTrue(manager.isUnlocked)
        // deactivateFingerprint answers synchronously with a Boolean.
        assertTrue(manager.deactivateFingerprint())
        assertFalse(manager.isFingerprintActive)
    }

    @Test
    fun aShortPinIsRejected() {
        // Three digits throw synchronously; lengths 4 and 6 are accepted elsewhere in this class.
        assertFails<BCTokenInvalidPinLengthException> { manager.setupPin("123".toByteArray(), "host.example", false, null) }
    }

    @Test
    fun cardsComeFromTheService() {
        // addCard takes the wallet id from register and returns the id the SDK must then report.
        val cardId = service.addCard(register(), "Main account")
        val cards = await<List<BCCard>> { manager.getCards(it) }
        assertEquals(listOf(cardId), cards.map { it.id })
        assertEquals("Main account", cards[0].displayName)
        assertTrue(cards[0].isActive)
        // offlineCards, read without a callback, holds the same cards once getCards has answered.
        assertEquals(cards.map { it.id }, manager.offlineCards.map { it.id })
    }

    @Test
    fun aBarcodeIsIssuedForACard() {
        val cardId = service.addCard(register(), "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }
        // onlineLongCode is compared with the latest barcode the service issued for that card id.
        assertEquals(service.barcodes(cardId).last(), barcode.onlineLongCode)
    }

    @Test
    fun barcodesAreRefusedForUnknownAndInactiveCards() {
        val cardId = service.addCard(register(), "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        // An unknown reference throws BCTokenNoCardException synchronously.
        assertFails<BCTokenNoCardException> { manager.requestBarcodeForCard("no such card", null) }
        service.setCardState(cardId, "SUSPENDED")
        // The suspension is seen only after getCards fetches again; the stored card is then
        // refused with BCTokenCardInvalidStateException.
        await<List<BCCard>> { manager.getCards(it) }
        assertFails<BCTokenCardInvalidStateException> { manager.requestBarcodeForCard(card.reference, null) }
    }

    /** The payment events the manager hands on, as (event, id, amount, merchant). */
    private val events = LinkedBlockingQueue<List<Any?>>()

    /**
     * Blocks on the service until the wallet's phx_join is seen, with 10000 as the limit, so
     * pushes sent afterwards reach a joined channel; five of the seven callbacks are recorded, the
     * failure and burned ones are not.
     */
    private fun listen(wallet: String) {
        service.received(wallet, "phx_join", 10000)
        manager.setPaymentCallback(object : BCTokenManager.BCTokenPaymentCallback {
            override fun onRequestPaymentConfirmation(transactionId: String, cardId: Long, pinRequired: Boolean, deductionType: Int,
                iban: String?, name: String?, currency: String?, requiresReEntry: Boolean, denominations: IntArray?,
                transactionType: BCTransactionType?) {
                // The second to fourth entries are what tests destructure as id, amount and
                // merchant.
                events.add(listOf("order", cardId, deductionType, currency))
            }
            override fun onPaymentDidFail(cardId: String?, reference: Int, currency: String?, amount: String?, reason: String?) {}
            override fun onPaymentDidSucceed(cardId: String?, reference: Int, currency: String?, amount: String?, reason: String?) {
                // Tests compare this list as charge, card id, amount and merchant.
                events.add(listOf("charge", cardId, reference, reason))
            }
            override fun onReceiveNotification(notificationId: String?, reference: Long, text: String?, status: String?, type: BCNotificationType?) {
                events.add(listOf("notification", reference, text, type))
            }
            override fun onMerchantTokenUpdate(status: BCMerchantTokenMessage) {
                events.add(listOf("merchant_token_update", status.id, status.state, status.cardId))
            }
            override fun onRequestMerchantTokenConfirmation(notificationCardId: String?, notificationReference: Long, notificationId: String?,
                cardId: Int, reference: String?, text: String?, currency: String?) {
                events.add(listOf("merchant_token", notificationReference, cardId, currency))
            }
            override fun onTokenBurned(cardId: String?, burned: Boolean) {}
        })
    }

    /**
     * Events of other kinds are taken off the queue and dropped, and nothing arriving for 10 s
     * fails; an event consumed here is gone for later calls.
     */
    private fun event(name: String): List<Any?> {
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
            if (event[0] == name) return event
        }
    }

    @Test
    fun aPaymentRequestPushedOverTheChannelIsApproved() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        listen(wallet)
        // Returns the order code whose state the service reports after the approval.
        val code = service.requestPayment(cardId, 1250, "EUR", "Shop")
        val (_, id, amount, merchant) = event("order")
        assertEquals(listOf(1250, "Shop"), listOf(amount, merchant))
        // Cast to Long because event lists are List<Any?>; null and 0 fill the other two
        // parameters.
        assertEquals(true, await<Boolean> { manager.approvePayment(id as Long, null, 0, it) })
        assertEquals("APPROVED", service.orderState(code))
        // the service's page for the last payment
        assertTrue(await<String> { manager.requestVasPaymentSuccessUrl(it) }.contains("Shop"))
        // the request was answered: a second answer finds none
        assertFails<BCTokenNotAllowedException> { await<Boolean> { manager.cancelPayment(id as Long, "", it) } }
    }

    @Test
    fun aMerchantTokenIsConfirmed() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        listen(wallet)
        // Returns the token whose service-side state is checked once the request is approved.
        val token = service.requestMerchantToken(cardId, 990, "EUR", "Shop", "Subscribe?")
        val id = event("merchant_token")[1] as Long
        assertEquals(true, await<Boolean> { manager.approveMerchantTokenRequest(id, it) })
        assertEquals("USER_CONFIRMED", service.merchantTokenState(token))
        // The approval also comes back over the channel as a merchant_token_update carrying
        // USER_CONFIRMED in its third entry.
        assertEquals(BCMerchantTokenState.USER_CONFIRMED, event("merchant_token_update")[2])
    }

    @Test
    fun aBarcodeScannedAtTheTillIsSignedAndCharged() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }.onlineLongCode!!
        // listen runs after the barcode request and before the scan, so the charge push is caught.
        listen(wallet)
        val tx = service.scanBarcode(barcode, 700, "EUR", "Bakery")
        // The charge carries the card id plus the 700 and Bakery from the scan.
        assertEquals(listOf("charge", cardId, 700, "Bakery"), event("charge"))
        assertEquals("PAID", service.scanState(tx))
        // each barcode is signed once
        val again = service.scanBarcode(barcode, 700, "EUR", "Bakery")
        // The second scan is settled asynchronously, so the test waits for it to leave OPEN before
        // expecting REFUSED.
        waitFor { service.scanState(again) != "OPEN" }
        assertEquals("REFUSED", service.scanState(again))
    }

    @Test
    fun aScannedQrCodeIsPosted() {
        register()
        // merchantQrCode builds a code that the service answers with a WEBVIEW action pointing at
        // the merchant's pay page.
        val response = await<BCTokenQRCodeResponse> { manager.postQRCode(service.merchantQrCode("Shop"), it) }
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.WEBVIEW, response.action)
        assertTrue(response.webViewUrl!!.contains("/merchants/Shop/pay"))
    }

    @Test
    fun theServicesPagesMenusAndTokensAreFetched() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        // Menus are keyed by wallet id and by card contractId, not by the card's id or reference.
        val menu = await<BCCardMenu> { manager.requestCardMenus(it) }
        assertEquals(wallet, menu.walletSection!!.uniqueId)
        assertEquals(listOf(card.contractId), menu.cardSection!!.map { it.uniqueId })
        assertTrue(menu.cardSection!![0].items!!.isNotEmpty())
        // Asking for one card's items yields a menu holding only that card.
        assertEquals(card.contractId, await<BCCardMenu> { manager.requestCardMenuItemsForCard(card.contractId, it) }.cardSection!!.single().uniqueId)
        val tutorial = await<BCTutorial> { manager.requestTutorial(it) }
        assertTrue(tutorial.pages.isNotEmpty())
        // The reference selects the card; the URL path carries its service id and the LIMITS page.
        assertTrue(await<String> { manager.requestPortalUrlForCard(card.reference, "app://back", BCPortalDeepLink.LIMITS, it) }.contains("/portal/$cardId/limits"))
        assertTrue(await<String> { manager.requestOnboardingUrl("app://back", it) }.contains("/onboarding/"))
        assertTrue(await<String> { manager.requestDiscoverViewUrl(it) }.endsWith("/discover"))
        assertTrue(await<String> { manager.requestTimelineViewUrl(it) }.endsWith("/timeline"))
        assertTrue(await<String> { manager.getPortalUrl(it) }.endsWith("/portal/$wallet/home"))
        assertTrue(await<String> { manager.getNewCardUrl(it) }.contains("/onboarding/"))
        assertTrue(await<String> { manager.getBottomSheetWebViewUrl(it) }.endsWith("/vas/$wallet/sheet"))
        assertTrue(await<String> { manager.requestCardRequestToken(it) }.startsWith("card-request-"))
        assertTrue(await<String> { manager.requestLoyaltyClaimToken(it) }.startsWith("loyalty-"))
        // privaTraID is the wallet id the service assigned at setup.
        assertEquals(wallet, manager.privaTraID)
        // the active user id is only for the partner app
        assertFails<BCTokenNotAllowedException> { manager.activeUserId }
    }

    @Test
    fun theWalletsCardsDecideOnboardingAndTheDefaultCardAndADetailIsRefreshed() {
        val wallet = register()
        // Without cards, hasOnboardedCards is false and both the manager flag and uiSdkConfig show
        // the default card.
        assertEquals(false, await<Boolean> { manager.hasOnboardedCards(it) })
        assertTrue(manager.isShowDefaultCard && manager.uiSdkConfig!!.isDefaultCard)
        val cardId = service.addCard(wallet, "Main account")
        // Set before the next hasOnboardedCards call, after which the extended custom text
        // provider is expected on.
        service.enableExtendedCustomTexts(true)
        assertEquals(true, await<Boolean> { manager.hasOnboardedCards(it) })
        // One card turns both default-card flags off.
        assertFalse(manager.isShowDefaultCard || manager.uiSdkConfig!!.isDefaultCard)
        assertTrue(manager.isShowCardSettings && manager.uiSdkConfig!!.isVasView && manager.isEnableExtendedCustomTextProvider)
        // as stored for the next start
        val merchantScan = manager.uiSdkConfig!!.copy(appType = BCUiSdkConfig.AppType.MERCHANT_SCAN)
        // A round trip through toJson and fromJson must give an equal config, checked on a copy
        // with a different appType.
        assertEquals(merchantScan, BCUiSdkConfig.fromJson(merchantScan.toJson()))
        // the stored card at once, the service's copy in the callback
        val reference = manager.offlineCards.single().reference
        // Changed on the service only, so the copy stored on the device stays ACTIVE.
        service.setCardState(cardId, "SUSPENDED")
        var stored: BCCard? = null
        assertEquals(BCCardState.SUSPENDED, await<BCCard> { stored = manager.getCardDetail(reference, it) }.state)
        assertEquals(BCCardState.ACTIVE, stored!!.state)
        // Either a throw or onError with BCTokenNoCardException passes, since await rethrows the
        // callback's error.
        assertFails<BCTokenNoCardException> { await<BCCard> { manager.getCardDetail("no such card", it) } }
        // Removing the only card empties offlineCards and makes hasOnboardedCards false again.
        assertEquals(true, await<Boolean> { manager.removeCard(reference, it) })
        assertEquals(emptyList<BCCard>(), manager.offlineCards)
        assertEquals(false, await<Boolean> { manager.hasOnboardedCards(it) })
    }

    @Test
    fun aNewVersionOfTheLegalTermsMustBeAcceptedAgain() {
        register()
        // The provider reads the server's /v1/legal and parses the body with BCLegal.fromJson; the
        // !! throws if that yields null.
        manager.setCustomLegalProvider(object : BCCustomLegalProvider {
            override val legalUrl = "https://${server.hostAndPort()}/v1/legal"
            override fun mapLegalUrlResponse(body: String?) = BCLegal.fromJson(body)!!
        })
        assertEquals(1, await<BCLegal> { manager.syncLegal(it) }.version)
        assertEquals(1, manager.legal!!.version)
        assertTrue(manager.privacyUrl!!.endsWith("/legal/privacy/1"))
        // Accepting clears manager.legal until a newer version is published and synced.
        manager.acceptLegalTerms()
        assertNull(manager.legal)
        // publishLegal raises the version to 2, so the terms accepted above must be accepted
        // again.
        service.publishLegal()
        assertEquals(2, await<BCLegal> { manager.syncLegal(it) }.version)
        assertEquals(2, manager.legal!!.version)
    }

    @Test
    fun anAppSwitchedInvoiceShowsItsRetailerAndIsPaidOnceWithTheCardsBarcode() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }.onlineLongCode!!
        // The invoice code names the order and comes back from the approval as its token.
        val invoice = service.requestPayment(cardId, 1990, "EUR", "Web shop")
        assertEquals("Web shop", await<BCRetailer> { manager.getRetailerDetail(invoice, it) }.displayName)
        // An unknown invoice fails with BCTokenInternalException.
        assertFails<BCTokenInternalException> { await<BCRetailer> { manager.getRetailerDetail("no-such-invoice", it) } }
        // Adapts the two-string approve callback to the generic await by packing barcode and token
        // into a list.
        val pay = { callback: BCTokenManager.BCTokenResultCallback<List<String>> ->
            manager.approvePayment(barcode, invoice, object : BCTokenManager.BCTokenApproveResultCallback {
                override fun onResult(barcode: String, token: String) = callback.onResult(listOf(barcode, token))
                override fun onError(e: BCTokenException) = callback.onError(e)
            })
        }
        // the answer: the merchant's barcode of the card and the invoice
        val answer = await(pay)
        assertEquals(listOf(service.barcodes(cardId).last(), invoice), answer)
        assertEquals("PAID", service.orderState(invoice))
        // Paying the same invoice twice fails with BCTokenInternalException.
        assertFails<BCTokenInternalException> { await(pay) }
    }

    @Test
    fun aNotificationIsAcknowledgedOnceAtItsCallbackPath() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        listen(wallet)
        // notify returns the path where the acknowledgement is recorded; the type string "action"
        // arrives as BCNotificationType.ACTION.
        val path = service.notify(cardId, "Limit raised", "Your daily limit is now 400 EUR", "action")
        val (_, id, title, type) = event("notification")
        assertEquals(listOf("Limit raised", BCNotificationType.ACTION), listOf(title, type))
        // CANCEL is stored as "cancel" at that path; a second acknowledgement of the same
        // notification is not allowed.
        assertEquals(true, await<Boolean> { manager.acknowledgeNotification(id as Long, BCAcknowledgeType.CANCEL, it) })
        assertEquals("cancel", service.notificationAck(path))
        assertFails<BCTokenNotAllowedException> { await<Boolean> { manager.acknowledgeNotification(id as Long, BCAcknowledgeType.OK, it) } }
    }

    @Test
    fun aLoyaltyMessageIsKeptUntilItsFetchesRunOutOrItIsCleared() {
        val wallet = register()
        val received = LinkedBlockingQueue<String>()
        // The callback only signals; the message itself is read from validatedLoyaltyNotification.
        manager.setLoyalityCallback { received.add("message") }
        service.received(wallet, "phx_join", 10000)
        // With 2, the getter returns the message twice, for message and url, and null on the third
        // read.
        service.loyaltyMessage(wallet, "10 points collected", 2)
        assertEquals("message", received.poll(10, TimeUnit.SECONDS))
        assertEquals("10 points collected", manager.validatedLoyaltyNotification!!.message)
        assertTrue(manager.validatedLoyaltyNotification!!.url.endsWith("/vas/$wallet/loyalty"))
        assertNull(manager.validatedLoyaltyNotification)
        // With 0, the message is still delivered; clearLoyaltyNotification then leaves nothing to
        // read.
        service.loyaltyMessage(wallet, "20 points collected", 0)
        assertEquals("message", received.poll(10, TimeUnit.SECONDS))
        manager.clearLoyaltyNotification()
        assertNull(manager.validatedLoyaltyNotification)
    }

    @Test
    fun theLanguageChosenGoesToTheServiceAndTheChannel() {
        // of German and English, the device's English (Robolectric's en-US) is taken, before the wallet exists
        assertEquals(Locale.US, manager.setLanguages(listOf(BCLanguage.DE, BCLanguage.EN))[0])
        // The language was chosen before the wallet existed, yet setup and channel join still
        // carry it.
        val wallet = register()
        service.received(wallet, "phx_join", 10000)
        // By the time the wallet has joined, the service holds two entries for it, both EN.
        assertEquals(listOf("EN", "EN"), service.languages(wallet))
    }

    @Test
    fun resetDeletesTheWallet() {
        val wallet = register()
        // reset finishes asynchronously: the state reaches SDK_NEW later, the wallet is gone from
        // the service and onReset has queued "reset".
        manager.reset()
        waitFor { manager.state == BCSdkState.SDK_NEW }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        assertTrue(wallet !in service.wallets())
        assertEquals("reset", resets.poll())
        // without notification: the same, but the app is not told
        register()
        // The second wallet is deleted as well, leaving the service with none, while resets stays
        // empty.
        manager.resetWithoutNotification()
        waitFor { manager.state == BCSdkState.SDK_NEW }
        assertEquals(emptyList<String>(), service.wallets())
        assertNull(resets.poll())
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        register()
        // With null active network info, both the synchronous postQRCode and the callback-based
        // getCards fail with BCTokenNoNetworkException.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFails<BCTokenNoNetworkException> { manager.postQRCode("code", null) }
        assertFails<BCTokenNoNetworkException> { await<List<BCCard>> { manager.getCards(it) } }
    }
}
