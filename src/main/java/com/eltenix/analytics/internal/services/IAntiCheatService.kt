/*
 * Declares receipt status checks, the server time, and reading and storing a saved time.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import receipts.ReceiptData

interface IAntiCheatService {
    fun receiveReceiptStatus(receipt: ReceiptData): DTDVerifyResponse
    fun receiveServerTime(): Long
    fun receiveSavedTime(): Long
    fun saveTime(time: Long)
}
