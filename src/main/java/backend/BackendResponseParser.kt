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

    fun parseIdentification(json: String): Bound = try {
        val o = JSONObject(json)
        IdentificationSuccess(
            o.getLong("eltenixId"),
            if (o.isNull("crossPlatformEltenixId")) null else o.getLong("crossPlatformEltenixId"),
            o.getLong("eltenixIdTimestamp"),
            InitResponse(
                optLong(o, "firstSeenTime"),
                if (o.isNull("isPayer")) null else o.getBoolean("isPayer"),
                optLong(o, "lastEventTime"),
                optLong(o, "sessions"),
                optLong(o, "paymentsCount"),
                optDouble(o, "paymentsSum"),
                optLong(o, "levels"),
                optDouble(o, "averagePlaytime"),
                optLong(o, "retention"),
                optLong(o, "createdAt"),
                optLong(o, "serverTime")
            )
        )
    } catch (e: JSONException) {
        Logger.error("Failed to parse the identification response", e)
        IdentificationFailed
    }

    fun parseExperiments(json: String): ExperimentsResult = try {
        val o = JSONObject(json)
        val experiments = o.getJSONArray("experiments")
        val records = (0 until experiments.length()).map { i ->
            val e = experiments.getJSONObject(i)
            ExperimentRecord(
                experimentId = e.getLong("experimentId"),
                creationDate = e.getLong("creationDate"),
                updateDate = e.getLong("updateDate"),
                completionDate = e.getLong("completionDate"),
                isTesting = e.getBoolean("isTesting"),
                parameters = ParameterParser().parse(e.getJSONArray("parameters")),
                conditions = ExperimentRecord.factory.parseConditions(e.getJSONArray("conditions").toString())
            )
        }
        val userProperties = o.optJSONObject("userProperties")?.let {
            ConfigProperties(if (it.isNull("country")) null else it.getString("country"))
        }
        ExperimentsSuccess(RemoteConfig(o.getLong("version"), userProperties, records))
    } catch (e: JSONException) {
        Logger.error("Failed to parse the experiments response", e)
        ExperimentsFailed
    }

    fun parseOffer(json: String): OfferResult = try {
        val offers = JSONObject(json).getJSONArray("offers")
        OfferSuccess((0 until offers.length()).map { i ->
            val offer = offers.getJSONObject(i)
            Offer(offer.getLong("id"), offer.getString("group"))
        })
    } catch (e: JSONException) {
        Logger.error("Failed to parse the offer response", e)
        OfferFailed
    }

    private fun optLong(o: JSONObject, name: String): Long? = if (o.isNull(name)) null else o.getLong(name)

    private fun optDouble(o: JSONObject, name: String): Double? = if (o.isNull(name)) null else o.getDouble(name)
}
