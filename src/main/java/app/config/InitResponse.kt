package app.config

/**
 * The backend's user data from identification; feeds the AudienceState fields.
 */
data class InitResponse(
    val firstSeenTime: Long?,
    val isPayer: Boolean?,
    val lastEventTime: Long?,
    val sessions: Long?,
    val paymentsCount: Long?,
    val paymentsSum: Double?,
    val levels: Long?,
    val averagePlaytime: Double?,
    val retention: Long?,
    val createdAt: Long?,
    val serverTime: Long?
)
