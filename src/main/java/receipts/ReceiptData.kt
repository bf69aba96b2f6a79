/*
 * Data class of four strings: platform, key, receipt and sig.
 */
package receipts

data class ReceiptData(val platform: String, val key: String, val receipt: String, val sig: String)
