/*
 * Holds a snapshot of audience attributes. Constructor values are read-only and take part in
 * data-class equals, hashCode and copy. The mutable body properties, mostly nullable with null
 * meaning unset, are excluded from all three.
 */
package app.analytics

import people.People

public data class AudienceState(
    val displayDiagonal: Double,
    val country: String?,
    val language: String?,
    val source: String?,
    val userLevel: Int,
    val people: People
) {
    public var hasPurchases: Boolean = false
    public var  firstSeenTime: Long? = null
    public var  lastSeenTime: Long? = null
    public var lastEvent: String? = null
    public var  isPaying: Boolean? = null
    public var  sessionCount: Long? = null
    public var  purchaseCount: Long? = null
    public var  purchaseAmount: Double? = null
    public var  levelCount: Long? = null
    public var  averageSession: Double? = null
    public var  retentionDays: Long? = null
    public var installTime: Long? = null
    public var updateTime: Long? = null
    public var daysSinceLastEvent: Long? = null
}
