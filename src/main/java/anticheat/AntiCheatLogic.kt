/*
 * Checks a purchase receipt with the anti-cheat service and hands the verdict to the caller's
 * handler. Until antiCheatService is set, each call logs an error and gets ReceiptInternalError
 * with a null second value. Otherwise the receipt, signature and public key go out as android
 * ReceiptData. On either path the handler is called once, synchronously.
 */
package anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IAntiCheatService
import receipts.ReceiptData

class AntiCheatLogic {
    var antiCheatService: IAntiCheatService? = null

    /**
     * Runs on the anti-cheat queue and calls the handler with the backend's verdict.
     */
    fun verifyPayment(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (DTDVerifyResponse) -> Unit
    ) {
        val service = antiCheatService
        if (service == null) {
            Logger.error("[AntiCheat] The SDK is not initialized, the payment can't be verified")
            completionHandler(DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null))
            return
        }
        completionHandler(service.receiveReceiptStatus(ReceiptData("android", publicKey, receipt, signature)))
    }
}
