package backend

import app.config.Offer

sealed class OfferResult

/** An empty list means the offer was refused. */
data class OfferSuccess(val offers: List<Offer>) : OfferResult()

object OfferFailed : OfferResult()

object OfferNoConnection : OfferResult()
