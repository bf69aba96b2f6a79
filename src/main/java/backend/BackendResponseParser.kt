/*
 * Turns JSON response bodies into result types. Identification becomes IdentificationSuccess,
 * experiments become ExperimentsSuccess with a RemoteConfig, offers become OfferSuccess, and the
 * config goes through ParameterParser. Only JSONException is caught, logged and mapped to the
 * failed object, so one missing required field fails the whole answer.
 */
package backend

import app.analytics.ExperimentRecord
import app.config.InitResponse
import app.config.Offer
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.logger.Logger
import config.ConfigProperties
import config.RemoteConfig
import org.json.JSONException
import org.json.JSONObject
import parser.ParameterParser
import remote.Bound

/**
 * Reads the backend's answers. A body that does not parse gives the failed kind of each result.
 */
class BackendResponseParser {

    fun parseConfig(json: String): BackendConfig = ParameterParser().parse(json)

    /**
     * eltenixId and eltenixIdTimestamp are required. The cross-platform id and every user-data
     * field become null when absent or JSON null; for example, a body without "sessions" gives
     * sessions = null.
     */
    fun parseIdentification(json: String): Bound = try {
        val root = JSONObject(json)
        IdentificationSuccess(
            root.getLong("eltenixId"),
            if (root.isNull("crossPlatformEltenixId")) null else root.getLong("crossPlatformEltenixId"),
            root.getLong("eltenixIdTimestamp"),
            InitResponse(
                optLong(root, "firstSeenTime"),
                if (root.isNull("isPayer")) null else root.getBoolean("isPayer"),
                optLong(root, "lastEventTime"),
                optLong(root, "sessions"),
                optLong(root, "paymentsCount"),
                optDouble(root, "paymentsSum"),
                optLong(root, "levels"),
                optDouble(root, "averagePlaytime"),
                optLong(root, "retention"),
                optLong(root, "createdAt"),
                optLong(root, "serverTime")
            )
        )
    } catch (e: JSONException) {
        Logger.error("Failed to parse the identification response", e)
        IdentificationFailed
    }

    fun parseExperiments(json: String): ExperimentsResult = try {
        val root = JSONObject(json)
        val experiments = root.getJSONArray("experiments")
        // Every experiment needs all its fields; one bad entry fails the whole list rather than
        // being skipped.
        val records = (0 until experiments.length()).map { i ->
            val experiment = experiments.getJSONObject(i)
            // The conditions array goes back to JSON text for the factory's parser. Anything that
            // parser throws other than JSONException is not caught here.
            ExperimentRecord(
                experimentId = experiment.getLong("experimentId"),
                creationDate = experiment.getLong("creationDate"),
                updateDate = experiment.getLong("updateDate"),
                completionDate = experiment.getLong("completionDate"),
                isTesting = experiment.getBoolean("isTesting"),
                parameters = ParameterParser().parse(experiment.getJSONArray("parameters")),
                conditions = ExperimentRecord.factory.parseConditions(experiment.getJSONArray("conditions").toString())
            )
        }
        // userProperties is optional: absent, or not an object, gives null. Inside it, country
        // becomes null when missing or JSON null.
        val userProperties = root.optJSONObject("userProperties")?.let {
            ConfigProperties(if (it.isNull("country")) null else it.getString("country"))
        }
        // version is required, so a body without it gives ExperimentsFailed even when every
        // experiment parsed.
        ExperimentsSuccess(RemoteConfig(root.getLong("version"), userProperties, records))
    } catch (e: JSONException) {
        Logger.error("Failed to parse the experiments response", e)
        ExperimentsFailed
    }

    fun parseOffer(json: String): OfferResult = try {
        val offers = JSONObject(json).getJSONArray("offers")
        // An empty offers array gives OfferSuccess with an empty list; a missing array throws and
        // gives OfferFailed.
        OfferSuccess((0 until offers.length()).map { i ->
            val offer = offers.getJSONObject(i)
            Offer(offer.getLong("id"), offer.getString("group"))
        })
    } catch (e: JSONException) {
        Logger.error("Failed to parse the offer response", e)
        OfferFailed
    }

    /**
     * getLong also accepts numeric strings; a non-numeric value throws JSONException and fails the
     * whole parse.
     */
    private fun optLong(json: JSONObject, name: String): Long? = if (json.isNull(name)) null else json.getLong(name)

    private fun optDouble(json: JSONObject, name: String): Double? = if (json.isNull(name)) null else json.getDouble(name)
}
