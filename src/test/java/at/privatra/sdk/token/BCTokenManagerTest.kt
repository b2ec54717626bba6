package at.privatra.sdk.token

import android.net.ConnectivityManager
import android.os.Looper
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.PaymentService
import standin.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * BCTokenManager as an app uses it, against the stand-in payment service (STAGING, its host as the override).
 */
@RunWith(RobolectricTestRunner::class)
class BCTokenManagerTest {
    private val pin = "1234".toByteArray()
    private lateinit var server: StandInServer
    private lateinit var service: PaymentService
    private lateinit var manager: BCTokenManager
    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun start() {
        // the SDK keeps process-wide singletons; each test starts from a fresh install
        listOf(BCTokenManager.Instance::class.java to "instance", BCTokenSharedPreferencesManager::class.java to "instance",
            Lib__Foreground::class.java to "instance", BCLegalRepository::class.java to "sharedInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(0)
        service = PaymentService(server)
        server.add(service)
        manager = BCTokenManager.Instance.init(RuntimeEnvironment.getApplication(), BCTokenManager.Environment.STAGING,
            object : BCTokenManager.BCTokenResetCallback {
                override fun onError(e: BCTokenException) {}
                override fun onReset() {}
                override fun onResetInvalidKeystore() {}
            }, BCDomain.BCE, server.hostAndPort())
    }

    @After
    fun stop() {
        if (manager.state == BCSdkState.SDK_REGISTERED) manager.lock()
        server.close()
    }

    /** Runs the call and waits, running the main looper, for its callback's answer. */
    private fun <T> await(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T {
        val answers = LinkedBlockingQueue<Result<T>>()
        call(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(result: T) { answers.add(Result.success(result)) }
            override fun onError(e: BCTokenException) { answers.add(Result.failure(e)) }
        })
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it.getOrThrow() }
        }
        throw AssertionError("no answer")
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun register(): String {
        assertEquals(true, await<Boolean> { manager.setupPin(pin, "host.example", false, it) })
        return service.wallets().single()
    }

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
        assertEquals(4, manager.pinLength)
        // the socket joins the wallet's channel
        assertEquals(1, service.received(service.wallets().single(), "phx_join", 10000).size)
    }

    @Test
    fun aWrongPinIsRefusedAndCountedTheRightOneUnlocks() {
        register()
        manager.lock()
        assertFails<BCTokenSDKLockedException> { await<Boolean> { manager.unlockWithPin("9999".toByteArray(), false, it) } }
        assertEquals(1, manager.numOfFailedUnlocks)
        assertEquals(true, await<Boolean> { manager.unlockWithPin(pin, false, it) })
        assertEquals(0, manager.numOfFailedUnlocks)
    }

    @Test
    fun theFifthWrongPinWipesTheWallet() {
        register()
        manager.lock()
        repeat(manager.numOfMaxUnlockAttempts) {
            assertFails<BCTokenSDKLockedException> { await<Boolean> { manager.unlockWithPin("0000".toByteArray(), false, it) } }
        }
        waitFor { manager.state == BCSdkState.SDK_NEW }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        assertFails<BCTokenNotAllowedException> { manager.unlockWithPin(pin, false, null) }
    }

    @Test
    fun changePinNeedsTheOldPin() {
        register()
        val newPin = "567890".toByteArray()
        assertFails<BCTokenSDKLockedException> { manager.changePin("9999".toByteArray(), newPin, false, null) }
        assertEquals(true, await<Boolean> { manager.unlockWithPin(pin, false, it) })
        assertEquals(true, await<Boolean> { manager.changePin(pin, newPin, false, it) })
        assertEquals(6, manager.pinLength)
        manager.lock()
        assertEquals(true, await<Boolean> { manager.unlockWithPin(newPin, false, it) })
        // the service took the new secret: barcodes still come
        val card = service.addCard(service.wallets().single(), "Main account")
        val reference = await<List<BCCard>> { manager.getCards(it) }.single().reference
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(reference, it) }
        assertEquals(service.barcodes(card).last(), barcode.onlineLongCode)
    }

    @Test
    fun signatureModeSignsTheRequests() {
        service.setSignatureMode(true)
        val cardId = service.addCard(register(), "Main account")
        assertEquals(listOf(cardId), await<List<BCCard>> { manager.getCards(it) }.map { it.id })
    }

    @Test
    fun aShortPinIsRejected() {
        assertFails<BCTokenInvalidPinLengthException> { manager.setupPin("123".toByteArray(), "host.example", false, null) }
    }

    @Test
    fun cardsComeFromTheService() {
        val cardId = service.addCard(register(), "Main account")
        val cards = await<List<BCCard>> { manager.getCards(it) }
        assertEquals(listOf(cardId), cards.map { it.id })
        assertEquals("Main account", cards[0].displayName)
        assertTrue(cards[0].isActive)
        assertEquals(cards.map { it.id }, manager.offlineCards.map { it.id })
    }

    @Test
    fun aBarcodeIsIssuedForACard() {
        val cardId = service.addCard(register(), "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }
        assertEquals(service.barcodes(cardId).last(), barcode.onlineLongCode)
    }

    @Test
    fun barcodesAreRefusedForUnknownAndInactiveCards() {
        val cardId = service.addCard(register(), "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        assertFails<BCTokenNoCardException> { manager.requestBarcodeForCard("no such card", null) }
        service.setCardState(cardId, "SUSPENDED")
        await<List<BCCard>> { manager.getCards(it) }
        assertFails<BCTokenCardInvalidStateException> { manager.requestBarcodeForCard(card.reference, null) }
    }

    /** The payment events the manager hands on, as (event, id, amount, merchant). */
    private val events = LinkedBlockingQueue<List<Any?>>()

    private fun listen(wallet: String) {
        service.received(wallet, "phx_join", 10000)
        manager.setPaymentCallback(object : BCTokenManager.BCTokenPaymentCallback {
            override fun onRequestPaymentConfirmation(transactionId: String, cardId: Long, pinRequired: Boolean, deductionType: Int,
                iban: String?, name: String?, currency: String?, requiresReEntry: Boolean, denominations: IntArray?,
                transactionType: BCTransactionType?) {
                events.add(listOf("order", cardId, deductionType, currency))
            }
            override fun onPaymentDidFail(cardId: String?, reference: Int, currency: String?, amount: String?, reason: String?) {}
            override fun onPaymentDidSucceed(cardId: String?, reference: Int, currency: String?, amount: String?, reason: String?) {
                events.add(listOf("charge", cardId, reference, reason))
            }
            override fun onReceiveNotification(notificationId: String?, reference: Long, text: String?, status: String?, type: BCNotificationType?) {}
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
        val code = service.requestPayment(cardId, 1250, "EUR", "Shop")
        val (_, id, amount, merchant) = event("order")
        assertEquals(listOf(1250, "Shop"), listOf(amount, merchant))
        assertEquals(true, await<Boolean> { manager.approvePayment(id as Long, null, 0, it) })
        assertEquals("APPROVED", service.orderState(code))
        // the request was answered: a second answer finds none
        assertFails<BCTokenNotAllowedException> { await<Boolean> { manager.cancelPayment(id as Long, "", it) } }
    }

    @Test
    fun aMerchantTokenIsConfirmed() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        listen(wallet)
        val token = service.requestMerchantToken(cardId, 990, "EUR", "Shop", "Subscribe?")
        val id = event("merchant_token")[1] as Long
        assertEquals(true, await<Boolean> { manager.approveMerchantTokenRequest(id, it) })
        assertEquals("USER_CONFIRMED", service.merchantTokenState(token))
        assertEquals(BCMerchantTokenState.USER_CONFIRMED, event("merchant_token_update")[2])
    }

    @Test
    fun aBarcodeScannedAtTheTillIsSignedAndCharged() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val barcode = await<BCBarcode> { manager.requestBarcodeForCard(card.reference, it) }.onlineLongCode!!
        listen(wallet)
        val tx = service.scanBarcode(barcode, 700, "EUR", "Bakery")
        assertEquals(listOf("charge", cardId, 700, "Bakery"), event("charge"))
        assertEquals("PAID", service.scanState(tx))
        // each barcode is signed once
        val again = service.scanBarcode(barcode, 700, "EUR", "Bakery")
        waitFor { service.scanState(again) != "OPEN" }
        assertEquals("REFUSED", service.scanState(again))
    }

    @Test
    fun aScannedQrCodeIsPosted() {
        register()
        val response = await<BCTokenQRCodeResponse> { manager.postQRCode(service.merchantQrCode("Shop"), it) }
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.WEBVIEW, response.action)
        assertTrue(response.webViewUrl!!.contains("/merchants/Shop/pay"))
    }

    @Test
    fun theServicesPagesMenusAndTokensAreFetched() {
        val wallet = register()
        val cardId = service.addCard(wallet, "Main account")
        val card = await<List<BCCard>> { manager.getCards(it) }.single()
        val menu = await<BCCardMenu> { manager.requestCardMenus(it) }
        assertEquals(wallet, menu.walletSection!!.uniqueId)
        assertEquals(listOf(card.contractId), menu.cardSection!!.map { it.uniqueId })
        assertTrue(menu.cardSection!![0].items!!.isNotEmpty())
        assertEquals(card.contractId, await<BCCardMenu> { manager.requestCardMenuItemsForCard(card.contractId, it) }.cardSection!!.single().uniqueId)
        val tutorial = await<BCTutorial> { manager.requestTutorial(it) }
        assertTrue(tutorial.pages.isNotEmpty())
        assertTrue(await<String> { manager.requestPortalUrlForCard(card.reference, "app://back", BCPortalDeepLink.LIMITS, it) }.contains("/portal/$cardId/limits"))
        assertTrue(await<String> { manager.requestOnboardingUrl("app://back", it) }.contains("/onboarding/"))
        assertTrue(await<String> { manager.requestDiscoverViewUrl(it) }.endsWith("/discover"))
        assertTrue(await<String> { manager.getBottomSheetWebViewUrl(it) }.endsWith("/vas/$wallet/sheet"))
        assertTrue(await<String> { manager.requestCardRequestToken(it) }.startsWith("card-request-"))
        assertTrue(await<String> { manager.requestLoyaltyClaimToken(it) }.startsWith("loyalty-"))
        assertEquals(wallet, manager.privaTraID)
        assertEquals(true, await<Boolean> { manager.removeCard(card.reference, it) })
        assertEquals(emptyList<BCCard>(), manager.offlineCards)
        manager.setCustomLegalProvider(object : BCCustomLegalProvider {
            override val legalUrl = "https://${server.hostAndPort()}/v1/legal"
            override fun mapLegalUrlResponse(body: String?) = BCLegal.fromJson(body)!!
        })
        assertEquals(1, await<BCLegal> { manager.syncLegal(it) }.version)
    }

    @Test
    fun resetDeletesTheWallet() {
        val wallet = register()
        manager.reset()
        waitFor { manager.state == BCSdkState.SDK_NEW }
        assertEquals(BCSdkState.SDK_NEW, manager.state)
        assertTrue(wallet !in service.wallets())
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        register()
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFails<BCTokenNoNetworkException> { manager.postQRCode("code", null) }
        assertFails<BCTokenNoNetworkException> { await<List<BCCard>> { manager.getCards(it) } }
    }
}
