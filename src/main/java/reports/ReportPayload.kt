package reports

/**
 * One package of a report: the app and SDK data plus the event JSON texts it carries.
 */
data class ReportPayload(
    val lang: String,
    val appVersion: String?,
    val appVersionCode: String?,
    val sdkVersion: String,
    val sdkVersionCode: Long,
    val bundleId: String?,
    val engineType: String,
    val installationSourceCode: String,
    val events: List<String>?
)
