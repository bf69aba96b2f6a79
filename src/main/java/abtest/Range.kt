package abtest

/**
 * The lower delay backs the primary timer and the upper delay backs the secondary one.
 */
class Range(
    lowerDelay: Double,
    upperDelay: Double
) : RangePair {

    var lower: TimeoutTimer = TimeoutTimer(lowerDelay)
    var upper: TimeoutTimer = TimeoutTimer(upperDelay)

    override fun getPrimaryTimer(): TimeoutTimerApi {
        return lower
    }

    override fun getSecondaryTimer(): TimeoutTimerApi {
        return upper
    }
}
