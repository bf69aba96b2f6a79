package backend

import app.config.InitResponse
import remote.Bound

/** The backend ids of the device and user, with what the backend knows of the user. */
data class IdentificationSuccess(
    val eltenixId: Long,
    val crossPlatformEltenixId: Long?,
    val eltenixIdTimestamp: Long,
    val userData: InitResponse
) : Bound

object IdentificationFailed : Bound

object IdentificationDoNotRetry : Bound

/** The answer's body could not be read. */
object AbTestStarterContract : Bound

/** The backend answered with an HTTP error. */
data class ExperimentManagerContract(val responseCode: Int, val responseMessage: String) : Bound
