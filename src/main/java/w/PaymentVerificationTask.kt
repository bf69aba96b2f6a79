/*
 * Stores a receipt, signature and public key. When invoked, it hands them with the completion
 * handler to the anti-cheat logic's verifyPayment.
 */
package w

import anticheat.AntiCheatLogic
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse

class PaymentVerificationTask(
    private val logic: AntiCheatLogic,
    private val completionHandler: (DTDVerifyResponse) -> Unit,
    private val receipt: String,
    private val signature: String,
    private val publicKey: String
) : () -> Unit {
    override fun invoke() {
        logic.verifyPayment(receipt, signature, publicKey, completionHandler)
    }
}
