/*
 * Receipt check outcomes; ReceiptInternalError also marks an uninitialized SDK.
 */
package com.eltenix.analytics.external.anticheat

enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError
}
