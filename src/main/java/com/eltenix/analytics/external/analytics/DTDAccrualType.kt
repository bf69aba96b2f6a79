package com.eltenix.analytics.external.analytics

/**
 * How a currency accrual was received. value is the code stored in currencyAccrualResources.type.
 */
enum class DTDAccrualType(val value: Long) {
    Earned(0L),
    Bought(1L)
}

/**
 * Maps a stored code back to its accrual type; an unknown code throws NoSuchElementException.
 */
fun getAccrualType(value: Long): DTDAccrualType = DTDAccrualType.values().first { it.value == value }
