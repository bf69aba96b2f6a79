/*
 * Wraps a receipt status and optional verification text and formats them for logs. The result text
 * and its trailing newline appear only when the text is non-null.
 */
package com.eltenix.analytics.external.anticheat

class DTDVerifyResponse internal constructor(
    val receiptStatus: DTDReceiptStatus,
    val verificationResult: String?
) {
    override fun toString() : String {
        return with(StringBuffer()) {
            append("receiptStatus: [${receiptStatus.name}]")
            if (verificationResult != null) {
                append(" verificationResult: [$verificationResult]\n")
            }
            toString()
        }
    }
}
