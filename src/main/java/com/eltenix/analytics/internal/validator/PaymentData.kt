/*
 * Immutable holder for an order's ID, price, product and currency.
 */
package com.eltenix.analytics.internal.validator

internal data class PaymentData(val orderId: String, val price: Double,
                                val productId: String, val currencyCode: String)
