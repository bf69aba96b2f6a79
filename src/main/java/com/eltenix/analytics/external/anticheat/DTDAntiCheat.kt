/*
 * Checks that the receipt, signature and public key are non-empty. Only if all three pass does it
 * queue a payment verification task, which carries the core anti-cheat logic and the caller's
 * completion handler.
 */
package com.eltenix.analytics.external.anticheat

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

import w.PaymentVerificationTask

object DTDAntiCheat {
    fun verifyPayment(
        receipt: String, signature: String,
        publicKey: String,
        completionHandler: Function1<DTDVerifyResponse, Unit>
    ) {
        // Every argument is validated so that each invalid one gets reported.
        val isReceiptValid = Validator.notNullOrEmpty("AntiCheat", "The receipt name argument value", receipt)
        // The Validator call stays left of && so that it runs even when the receipt has already
        // failed.
        val isSignatureValid =
            Validator.notNullOrEmpty("AntiCheat", "The signature name argument value", signature) && isReceiptValid
        val isValid =
            Validator.notNullOrEmpty("AntiCheat", "The publicKey name argument value", publicKey) && isSignatureValid
        // If any argument is invalid, nothing is queued and completionHandler is never called.
        if (isValid) {
            QueueManager.runAntiCheatQueue(
                PaymentVerificationTask(
                    Core.antiCheatLogic,
                    completionHandler,
                    receipt,
                    signature,
                    publicKey
                )
            )
        }
    }
}
