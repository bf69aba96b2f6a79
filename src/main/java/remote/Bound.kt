package remote

/**
 * Result of an identification request; the kinds live in package backend.
 */
interface Bound
