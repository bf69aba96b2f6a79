/*
 * Shorter local names for three types of package backend.
 */
package remote

typealias RequestData = backend.BackendMessage
typealias AbTestConfig = backend.ExperimentsResult
typealias AbTestOffer = backend.OfferResult
