/*
 * Decides which A/B experiments apply to the active user and project, and tracks which ones stay
 * suitable. Experiment definitions and per-user run state come from two repositories, and
 * loadAvailableExperiments joins them. It keeps experiments of the active project that the active
 * user may run and that were not excluded. setConfig stores the audience snapshot, rebuilds the
 * per-experiment event-code masks and clears BACKEND condition marks; getMatchingExperiments then
 * runs each available experiment through evaluateExperiment, which reads values from the audience
 * or the event and checks them with compareValue. The excluded id list is shared by
 * removeSuitableExperiments, loadAvailableExperiments and reset.
 */
package abtest

import app.analytics.AudienceState
import app.analytics.ConditionsType
import app.analytics.EventKeysMask
import app.analytics.ExperimentRecord
import model.ExperimentState
import database.BooleanColumnType
import database.ColumnDefinition
import database.InvolvementType
import database.StringType
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import org.json.JSONArray
import org.json.JSONObject
import app.util.Version
import app.util.VersionComparator

/**
 * The two repositories hold experiment definitions and per-user experiment state; the managers
 * supply the active user and project and keep the suitable experiment list.
 */
class AbTestExperiments(
    val abTestExperimentsStorage: IRepository,
    val abTestExperimentsStateStorage: IRepository,
    val stateManager: IStateManager,
    val abTestManager: IAbTestManager
) : AbTestExperimentStore {

    /**
     * Holds one entry per available experiment that has at least one condition, listing its
     * distinct event codes. A LOCAL condition can only match an event whose code is listed here.
     */
    var activeExperiments: List<EventKeysMask> = emptyList()
    /**
     * Ids removed through removeSuitableExperiments; loadAvailableExperiments drops these until
     * reset clears the list, so they stay excluded even while storage still marks them runnable.
     */
    var excludedExperimentIds: ArrayList<Long> = ArrayList()

    /**
     * Audience snapshot from the last setConfig; while it is null, every BACKEND condition yields
     * no value, so its experiment does not match.
     */
    var audienceState: AudienceState? = null

    /**
     * Must run before any LOCAL condition can match, since the masks built here gate them; BACKEND
     * marks are also cleared so those conditions are evaluated afresh against the new audience.
     */
    override fun setConfig(audienceState: AudienceState) {
        this.audienceState = audienceState
        val experiments = loadAvailableExperiments()
        // Starts from an empty list so masks of experiments that are no longer available are
        // dropped.
        activeExperiments = emptyList()

        experiments.forEach { experiment ->
            val eventKeysMask = EventKeysMask(experiment.experimentId, ArrayList())

            experiment.conditions.forEach { condition ->
                if (!eventKeysMask.eventKeysMask.contains(condition.eventCode)) {
                    eventKeysMask.eventKeysMask.add(condition.eventCode)
                }
            }

            // An experiment with no conditions gets no mask entry.
            if (eventKeysMask.eventKeysMask.isNotEmpty()) {
                // Each add copies the list into a new one, so activeExperiments is replaced rather
                // than changed in place.
                activeExperiments = activeExperiments.toMutableList().apply {
                    add(eventKeysMask)
                }
            }
        }
        // Loads the experiments a second time rather than reusing the list above, and marks each
        // BACKEND condition unchecked.
        loadAvailableExperiments().forEach {
            resetBackendConditions(it)
        }
    }

    /**
     * Clears only the BACKEND check marks; masks, audience and exclusions stay as they are.
     */
    override fun clearExperiments() {
        val experiments = loadAvailableExperiments()
        experiments.forEach {
            resetBackendConditions(it)
        }
    }

    /**
     * Testing experiments are included without evaluation; others are included when
     * evaluateExperiment returns their id. A null event still lets BACKEND-only experiments match,
     * while any LOCAL condition then has no value and fails its experiment.
     */
    override fun getMatchingExperiments(eventObject: EventObject?): List<Long> {
        val result = arrayListOf<Long>()
        loadAvailableExperiments().forEach { experiment ->
            if (experiment.isTesting) result.add(experiment.experimentId) else {
                if (eventObject == null) {
                    val experimentId: Long? = evaluateExperiment(null, experiment)
                    if (experimentId != null) result.add(experimentId)
                } else {
                    val experimentId: Long? = evaluateExperiment(eventObject, experiment)
                    if (experimentId != null) result.add(experimentId)
                }
            }
        }
        return result
    }

    /**
     * The suitable list is kept by abTestManager, not here; this setter and the getter below only
     * forward to it.
     */
    override fun setSuitableExperiments(suitableExperiments: List<Long>) {
        abTestManager.setSuitableExperiments(suitableExperiments)
    }

    override fun getSuitableExperiments(): List<Long> {
        return abTestManager.getSuitableExperiments()
    }

    /**
     * Adds the ids to the exclusion list and also removes every occurrence of them from the
     * manager's suitable list.
     */
    override fun removeSuitableExperiments(experimentIds: List<Long>) {
        excludedExperimentIds.addAll(experimentIds)
        abTestManager.getSuitableExperiments().toMutableList().let {
            it.removeAll(experimentIds)
            abTestManager.setSuitableExperiments(it)
        }
    }

    /**
     * Clears only the exclusions; the suitable list held by the manager is left as it was set.
     */
    override fun reset() {
        excludedExperimentIds.clear()
    }

    /**
     * Running state rows for the active user whose runAbility is true give the runnable ids.
     * Experiments are then kept when they belong to the active project, are not excluded and are
     * runnable. Rows are cast to ExperimentState and ExperimentRecord, so the repositories must
     * return those types.
     */
    fun loadAvailableExperiments(): List<ExperimentRecord> {
        val user = stateManager.activeUser
        val stateRecords =
            abTestExperimentsStateStorage.getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("experimentId", StringType),
                    ColumnDefinition("runAbility", BooleanColumnType),
                    ColumnDefinition("involvement", InvolvementType)
                )
            )
        // State rows of other users are ignored, so one user's runnable flag never enables an
        // experiment for another user.
        val runnableExperimentIds = stateRecords.filter {
            val stateRecord = it as ExperimentState
            if (stateRecord.userId != user.idKey) return@filter false
            else return@filter stateRecord.runAbility
        }.map {
            (it as ExperimentState).experimentId
        }

        val experiments =
            abTestExperimentsStorage.getAll(
                ExperimentRecord.factory.createColumns()
            )
        return experiments.filter {
            val experiment = it as ExperimentRecord
            if (experiment.projectId != stateManager.activeProject.idKey) return@filter false
            if (excludedExperimentIds.contains(experiment.experimentId)) return@filter false
            else return@filter runnableExperimentIds.contains(experiment.experimentId)
        }.map {
            it as ExperimentRecord
        }
    }

    /**
     * Returns the experiment id only when every unchecked condition yields a value and passes its
     * comparison; the first missing value or failed comparison returns null. A passed BACKEND
     * condition is marked checked and skipped on later calls until resetBackendConditions runs,
     * while LOCAL conditions are checked on every event.
     */
    fun evaluateExperiment(
        eventObject: EventObject?,
        experiment: ExperimentRecord
    ): Long? {
        // Parsed once per call; a parse failure of the event JSON is not caught here.
        val event: JSONObject? = eventObject?.let { JSONObject(it.eventJson) }
        experiment.conditions.forEach { condition ->
            // Backend conditions that already matched are skipped until they are reset
            if (condition.isChecked) return@forEach
            val operator = condition.comparison
            val eventCode = eventObject?.code
            var value: Any? = null
            when (condition.conditionsType) {
                ConditionsType.BACKEND -> {
                    val audience = audienceState
                    if (audience != null && !condition.isChecked) {
                        // Rebuilt for each BACKEND condition; pl holds the nested people JSON,
                        // which a condition path can descend into.
                        val audienceJson = JSONObject().apply {
                            accumulate("displayDiagonal", audience.displayDiagonal)
                            accumulate("country", audience.country)
                            accumulate("language", audience.language)
                            accumulate("source", audience.source)
                            accumulate("level", audience.userLevel)
                            accumulate("pl", JSONObject(audience.people.getJson()))
                            accumulate("payingUser", audience.hasPurchases)
                            accumulate("lifetime", audience.firstSeenTime)
                            accumulate("created", audience.lastSeenTime)
                            accumulate("firstVersion", audience.lastEvent)
                            accumulate("newUser", audience.isPaying)
                            accumulate("pCapacity", audience.sessionCount)
                            accumulate("pCount", audience.purchaseCount)
                            accumulate("pSum", audience.purchaseAmount)
                            accumulate("sbsCount", audience.levelCount)
                            accumulate("sbsSum", audience.averageSession)
                            accumulate("sbsStatus", audience.retentionDays)
                            accumulate("channel", audience.installTime)
                            accumulate("campaign", audience.updateTime)
                        }
                        // When the event code is not a top-level key, the first search path
                        // element is looked up directly. Otherwise the code must map to a
                        // JSONObject that the path walks, so code pl with path [age] reads pl.age;
                        // any other value leaves no value.
                        if (audienceJson.isNull(condition.eventCode)) {
                            val key = condition.searchPath.firstOrNull()
                            if (key != null && !audienceJson.isNull(key)) {
                                value = audienceJson.get(key)
                            }
                        } else {
                            val condValue = audienceJson.get(condition.eventCode)
                            if (condValue is JSONObject) {
                                value = resolveJsonValue(condValue, condition.searchPath)
                            }
                        }
                    }
                }

                ConditionsType.LOCAL -> {
                    // LOCAL conditions read only from an event whose code is in this experiment's
                    // mask from setConfig; any other event code leaves no value.
                    if (event != null && eventCode != null && activeExperiments.firstOrNull { e -> e.id == experiment.experimentId }?.eventKeysMask?.contains(eventCode) == true) {
                        value = resolveJsonValue(event, condition.searchPath)
                    }
                }

                else -> {}
            }
            // A missing value fails the whole experiment at once, and later conditions are not
            // evaluated.
            if (value == null) return null
            // Version values are compared through the version comparator
            if (condition.searchPath.contains("firstVersion")) {
                // Numbers and text alike are turned into their string form first, so the
                // comparison takes the Version branches of compareValue.
                value = Version(value.toString())
            }
            // The operator key picks the comparison, and its value, as a string, is the expected
            // operand.
            val resultCompareValue = compareValue(operator.key, operator.value.toString(), value)
            if (resultCompareValue) {
                if (condition.conditionsType == ConditionsType.BACKEND){
                    condition.isChecked = true
                }
            } else {
                return null
            }
        }
        return experiment.experimentId
    }

    /**
     * Walks the path key by key from json, and a missing or null key returns null. Once the
     * current value is not a JSONObject, the remaining keys are skipped and that value is
     * returned, so {"a":5} with path [a, b] gives 5. An empty path returns json itself.
     */
    fun resolveJsonValue(json: JSONObject, searchPath: List<String>): Any? {
        var value: Any? = json
        searchPath.forEach {
            if (value is JSONObject) {
                if (!(value as JSONObject).isNull(it)) value = (value as JSONObject).get(it)
                else {
                    return null
                }
            } else {
                return@forEach
            }
        }
        return value
    }

    /**
     * IN and NOT IN parse expected as a JSON array, ordering and equality parse it into the type
     * of actual, and boolean uses expected.toBoolean(), so Int 5 with == and "5" is true. An
     * unknown operator, or a type not listed for the operator such as a String under >, gives
     * false. Parse failures such as "abc".toInt() are logged and give false instead of throwing.
     */
    fun compareValue(comparisonOperator: String, expected: String, actual: Any): Boolean {
        try {
            return when (comparisonOperator) {
                "IN" -> when (actual) {
                    is Int, is Long, is Double, is String, is JSONArray -> {
                        JsonArrayUtils.containsValue(JSONArray(expected), actual)
                    }

                    is Version -> JsonArrayUtils.containsValue(JSONArray(expected), actual.version)
                    else -> false
                }

                "NOT IN" -> when (actual) {
                    is Int, is Long, is Double, is String, is Version -> !JsonArrayUtils.containsValue(
                        JSONArray(expected),
                        if (actual is Version) actual.version else actual
                    )
                    is JSONArray -> JsonArrayUtils.containsValue(JSONArray(expected), actual)
                    else -> false
                }

                "boolean" -> actual is Boolean && actual == expected.toBoolean()
                "==" -> when (actual) {
                    is Int -> actual == expected.toInt()
                    is Long -> actual == expected.toLong()
                    is Double -> actual == expected.toDouble()
                    is String -> actual == expected
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == 0

                    else -> false
                }

                "!=" -> when (actual) {
                    is Int -> actual != expected.toInt()
                    is Long -> actual != expected.toLong()
                    is Double -> actual != expected.toDouble()
                    is String -> actual != expected
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) != 0

                    else -> false
                }

                ">" -> when (actual) {
                    is Int -> actual > expected.toInt()
                    is Long -> actual > expected.toLong()
                    is Double -> actual > expected.toDouble()
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == 1

                    else -> false
                }

                "<" -> when (actual) {
                    is Int -> actual < expected.toInt()
                    is Long -> actual < expected.toLong()
                    is Double -> actual < expected.toDouble()
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == -1

                    else -> false
                }

                ">=" -> when (actual) {
                    is Int -> actual >= expected.toInt()
                    is Long -> actual >= expected.toLong()
                    is Double -> actual >= expected.toDouble()
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == 1 || VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == 0

                    else -> false
                }

                "<=" -> when (actual) {
                    is Int -> actual <= expected.toInt()
                    is Long -> actual <= expected.toLong()
                    is Double -> actual <= expected.toDouble()
                    is Version -> VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == -1 || VersionComparator.comparator.compareVersions(
                        actual.version,
                        expected
                    ) == 0

                    else -> false
                }

                else -> false
            }
        } catch (e: Exception) {
            Logger.error("compare", e)
            return false
        }
    }

    /**
     * LOCAL conditions are never marked checked, so only BACKEND marks need clearing; this changes
     * the condition objects held by the given record.
     */
    fun resetBackendConditions(experimentRecord: ExperimentRecord) {
        experimentRecord.conditions.forEach { condition ->
            if(condition.conditionsType == ConditionsType.BACKEND){
                condition.isChecked = false
            }
        }
    }
}
