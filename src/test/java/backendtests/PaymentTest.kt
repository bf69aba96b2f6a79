/*
 * Exercises payment receipt verification against a stub backend, using a freshly generated RSA key
 * pair. The receipt is signed once, and each verify call passes that signature with the public key
 * and waits for the callback's status. The run covers an empty receipt rejected before queuing, a
 * valid receipt, a tampered receipt, a stub on the same port that answers 404, and no server at
 * all.
 */
package backendtests

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.anticheat.DTDAntiCheat
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus.*
import com.eltenix.analytics.internal.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer
import java.net.URI
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Generated per test instance; the public half reaches the SDK as Base64 of its encoded form.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val receipt = """{"orderId":"GPA.1","productId":"gems_100"}"""
    /**
     * SHA1withRSA signature over the original receipt bytes; it no longer matches once the product
     * id is changed.
     */
    private val signature = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(receipt.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    private fun verify(receipt: String): DTDReceiptStatus {
        // Turns the callback into a blocking result; get throws if no answer comes within 20
        // seconds.
        val answer = CompletableFuture<DTDReceiptStatus>()
        DTDAntiCheat.verifyPayment(receipt, signature, publicKey) { answer.complete(it.receiptStatus) }
        return answer.get(20, TimeUnit.SECONDS)
    }

    private val stub = StubServer("src/test/resources/seed-backend.json")
    /**
     * Started later on the first stub's port, where it answers the verify request with 404.
     */
    private val unknownApp = StubServer("stubs/seed.json")

    @Test
    fun verifiesPaymentsThroughTheBackend() {
        try {
            run()
        } finally {
            stub.stop()
            unknownApp.stop()
        }
    }

    private fun run() {
        stub.start()
        System.setProperty("eltenix.backend.url", stub.url)
        Core.initialize("backendKey", DTDAnalyticsConfiguration(), RuntimeEnvironment.getApplication())
        Sdk.onIncoming { }

        val calls = AtomicInteger()
        DTDAntiCheat.verifyPayment("", signature, publicKey) { calls.incrementAndGet() }
        assertTrue(Sdk.logs().any { it.contains("The receipt name argument value is null or empty") })
        assertEquals(ReceiptValid, verify(receipt))
        assertEquals(ReceiptNotValid, verify(receipt.replace("gems_100", "gems_999")))
        // The anti-cheat queue is serial: had the empty receipt been queued, it would have run by now.
        assertEquals(0, calls.get())
        assertEquals(2, stub.lines.count { it.startsWith("POST /v2/verify/payment?appId=backendKey -> 200") })

        val port = URI(stub.url).port
        stub.stop()
        // Uses the same port as the stopped stub, so the SDK reaches it at the URL it already has.
        unknownApp.start(port)
        assertEquals(ReceiptServerError, verify(receipt))
        assertTrue(unknownApp.lines.any { it.startsWith("POST /v2/verify/payment?appId=backendKey -> 404") })
        unknownApp.stop()
        // With no server listening, the request itself fails and the status is an internal error.
        assertEquals(ReceiptInternalError, verify(receipt))
    }
}
