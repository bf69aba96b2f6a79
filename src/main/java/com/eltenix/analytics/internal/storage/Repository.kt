/*
 * Keeps an in-memory list of one table's rows in step with that table through IDatabase. The list
 * fills lazily: on first getAll, or on an insert while the list is empty, every row is selected
 * and createModel turns it into a model, picking the type by table name and parsing any JSON
 * columns. Insert, update and the delete methods write to the database and change the same list.
 * get searches only the list, so it finds rows only after a load or an insert.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import config.ConfigProperties
import parser.ParameterParser
import app.analytics.AbTestsProject
import app.analytics.ExperimentMarker
import app.analytics.ExperimentRecord
import model.ExperimentState
import payment.PaymentMark
import subscription.SubscriptionHistory
import j.CurrencyAccrualResource
import j.LevelResource
import j.LevelResourceType
import people.JsonToMapConverter
import people.PeopleCard
import database.ColumnDefinition
import database.DbRow
import database.DeleteMode
import database.EventParamValue
import reports.ReportPayload
import reports.ReportRecord
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.report.UserStepModel

/**
 * Each instance serves one table, named by tableName, and reaches storage only through dataBase.
 */
internal class Repository(val tableName: String, val dataBase: IDatabase) : IRepository {
    /**
     * Cache of the table's models. It is empty until the first load, and getAll hands out this
     * same list.
     */
    private var models = ArrayList<DbModel>()

    override fun insert(dbModel: DbModel) {
        // Loads existing rows before the first append. Without this, the list would be non-empty
        // after the add, and getAll would skip loading the rows already in the table.
        if (models.size == 0) getAll(dbModel.getModelColumnsTypes())
        // The key returned by the database insert is written back into the model, so later idKey
        // matches in delete see the stored row's key.
        dbModel.updateKey(dataBase.insert(tableName, dbModel.toList()))
        models.add(dbModel)
    }

    override operator fun get(eventParams: EventParam): DbModel? {
        // Returns the first cached model that accepts the parameter, or null. It never queries the
        // database, so an unloaded cache yields null.
        return models.firstOrNull { it.containsEventParam(eventParams) }
    }

    /**
     * selectParameter matters only on the load that fills an empty cache. Once the cache holds
     * rows, later calls ignore it and return the cached list as it stands.
     */
    override fun getAll(selectParameter: List<ColumnDefinition>): List<DbModel> {
        if (models.size == 0) {
            // An empty list is passed as the third select argument, and every returned row becomes
            // one model in select order.
            for (records in dataBase.select(tableName, selectParameter, listOf())) {
                models.add(createModel(records, tableName))
            }
        }
        // Returns the cache list itself, not a copy, so callers see later inserts and removals.
        return models
    }

    // The table name is matched as a substring of each known table name, in this order.
    private fun createModel(records: DbRow, tableName: String): DbModel {
        // Because matching is by substring, a tableName of "user" lands in the users branch, while
        // "abTestExperimentsState" skips the "abTestExperiments" branch because it is longer than
        // that literal. A missing column or a value of another EventParamValue type makes the
        // casts below throw.
        return when {
            "projects".contains(tableName) -> Project.init(records)
            "users".contains(tableName) -> User.init(records)
            "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(records)
            "events".contains(tableName) -> {
                EventObject.init(records)
            }
            "reports".contains(tableName) -> {
                // A null packagesJson gives a report with an empty payload list. Malformed JSON or
                // a missing "packages" array is not caught here and propagates out of getAll.
                val json = (records["packagesJson"] as EventParamValue.NullableStringValue).value
                val payloads = mutableListOf<ReportPayload>().apply {
                    json?.apply {
                        val packages = JSONObject(json).getJSONArray("packages")
                        for (i in 0 until packages.length()) {
                            val content = packages[i] as JSONObject
                            // Each package field is read on its own. A missing key (JSONException)
                            // or a wrong type (ClassCastException) is logged and replaced by a
                            // default, so one bad field does not drop the package.
                            val language = try {
                                content["language"] as String
                            } catch (e: Exception) {
                                Logger.error("", e)
                                ""
                            }
                            val appVersion = try {
                                // A JSON null here is JSONObject.NULL, not a Kotlin null, so the
                                // cast fails and the catch supplies null.
                                content["appVersion"] as String?
                            } catch (e: Exception) {
                                Logger.error("", e)
                                null
                            }
                            val appBuildVersion = try {
                                content["appBuildVersion"] as String?
                            } catch (e: Exception) {
                                Logger.error("", e)
                                null
                            }
                            val sdkVersion = try {
                                content["sdkVersion"] as String
                            } catch (e: Exception) {
                                Logger.error("", e)
                                ""
                            }
                            val sdkCodeVersion = try {
                                // getLong also accepts numeric strings, so "42" reads as 42;
                                // anything else falls back to 0.
                                content.getLong("sdkCodeVersion")
                            } catch (e: Exception) {
                                Logger.error("", e)
                                0L
                            }
                            val engine = try {
                                content["engine"] as String
                            } catch (e: Exception) {
                                Logger.error("", e)
                                ""
                            }
                            val installationSource = try {
                                // Both an absent key and an explicit JSON null give an empty
                                // string without logging.
                                if (!content.isNull("installationSource")) content["installationSource"] as String else ""
                            } catch (e: Exception) {
                                Logger.error("", e)
                                ""
                            }
                            val bundle = try {
                                content["bundle"] as String?
                            } catch (e: Exception) {
                                Logger.error("", e)
                                null
                            }
                            val events = try {
                                // Each element is stored through toString, so the number 5 becomes
                                // "5". A missing or non-array "events" gives null rather than an
                                // empty list.
                                val eventsArray = content.getJSONArray("events")
                                mutableListOf<String>().apply {
                                    for (j in 0 until eventsArray.length())
                                        add(eventsArray.get(j).toString())
                                }
                            } catch (e: Exception) {
                                Logger.error("", e)
                                null
                            }
                            val value = ReportPayload(
                                language,
                                appVersion,
                                appBuildVersion,
                                sdkVersion,
                                sdkCodeVersion,
                                bundle,
                                engine,
                                installationSource,
                                events
                            )
                            add(value)
                        }
                    }
                }
                // The raw json text is kept next to the parsed payloads.
                ReportRecord(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["userId"] as EventParamValue.LongValue).value,
                    json,
                    payloads,
                    (records["uuid"] as EventParamValue.StringValue).value
                )
            }
            "currencyAccrualResources".contains(tableName) -> {
                CurrencyAccrualResource(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["userId"] as EventParamValue.LongValue).value,
                    getAccrualType((records["type"] as EventParamValue.LongValue).value),
                    (records["name"] as EventParamValue.StringValue).value,
                    (records["amount"] as EventParamValue.LongValue).value,
                    (records["source"] as EventParamValue.StringValue).value,
                    (records["timestamp"] as EventParamValue.LongValue).value
                )
            }
            "levelResource".contains(tableName) -> {
                val id = (records["_id"] as EventParamValue.LongValue).value
                val userId = (records["userId"] as EventParamValue.LongValue).value
                val type = (records["type"] as EventParamValue.LongValue).value
                // first throws NoSuchElementException when no LevelResourceType has a value equal
                // to the stored type, so such a row aborts the whole load.
                LevelResource(
                    id,
                    userId,
                    LevelResourceType.values().first {
                        it.value == type
                    },
                    (records["name"] as EventParamValue.StringValue).value,
                    (records["amount"] as EventParamValue.LongValue).value
                )
            }
            "paymentMarks".contains(tableName) -> {
                PaymentMark(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["projectId"] as EventParamValue.LongValue).value,
                    (records["orderId"] as EventParamValue.StringValue).value
                )
            }
            "tutorialMarkEntry".contains(tableName) -> {
                UserStepModel(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["userId"] as EventParamValue.LongValue).value,
                    (records["step"] as EventParamValue.IntValue).value
                )
            }
            "peopleCards".contains(tableName) -> {
                val json = (records["json"] as EventParamValue.StringValue).value
                val changedKeys = (records["changedKeys"] as EventParamValue.StringValue).value
                val id = (records["_id"] as EventParamValue.LongValue).value
                val userId = (records["userId"] as EventParamValue.LongValue).value
                // The full card JSON is kept both as text and as the map produced by
                // JsonToMapConverter.
                val playerCard = JsonToMapConverter.convert(json)
                // An empty stored changedKeys means no keys and is not parsed. Any other text must
                // be a JSON array of strings, and errors from parsing or casting it are not
                // caught.
                val keysArray: List<String> = if (changedKeys == "") mutableListOf()
                else mutableListOf<String>().also { array ->
                    val keys = JSONArray(changedKeys)
                    for (i in 0 until keys.length()) array.add(keys[i] as String)
                }
                PeopleCard(
                    id,
                    userId,
                    json,
                    playerCard,
                    keysArray,
                    (records["updated"] as EventParamValue.BooleanValue).value,
                    (records["cleared"] as EventParamValue.BooleanValue).value
                )
            }
            "sdkTools".contains(tableName) -> {
                SdkTools.init(records)
            }
            "elteNixUuid".contains(tableName) -> {
                ElteNixUuid.init(records)
            }
            "subscriptions".contains(tableName) -> {
                SubscriptionHistory(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["projectId"] as EventParamValue.LongValue).value,
                    (records["alreadySendRestoreEvent"] as EventParamValue.BooleanValue).value
                )
            }
            "abTestProject".contains(tableName) -> {
                AbTestsProject(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["projectId"] as EventParamValue.LongValue).value,
                    (records["version"] as EventParamValue.LongValue).value,
                    (records["userProperties"] as EventParamValue.NullableStringValue).value?.let { userProperties ->
                        try {
                            JSONObject(userProperties).run {
                                ConfigProperties(getString("country"))
                            }
                        } catch (e: JSONException) {
                            Logger.error("When trying to get json string from \n\t[$userProperties] object\nan Error has occurred:", e)
                            null
                        }
                    }
                )
            }
            "abTestExperiments".contains(tableName) -> {
                ExperimentRecord(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["projectId"] as EventParamValue.LongValue).value,
                    (records["experimentId"] as EventParamValue.LongValue).value,
                    (records["creationDate"] as EventParamValue.LongValue).value,
                    (records["updateDate"] as EventParamValue.LongValue).value,
                    (records["completionDate"] as EventParamValue.LongValue).value,
                    (records["isTesting"] as EventParamValue.BooleanValue).value,
                    (records["parameters"] as EventParamValue.StringValue).value.let { policies ->
                        ParameterParser().parse(JSONArray(policies))
                    },
                    ExperimentRecord.factory.parseConditions((records["conditions"] as EventParamValue.StringValue).value)
                )
            }
            "abTestExperimentsState".contains(tableName) -> {
                ExperimentState(
                    (records["_id"] as EventParamValue.LongValue).value,
                    (records["userId"] as EventParamValue.LongValue).value,
                    (records["experimentId"] as EventParamValue.LongValue).value,
                    (records["runAbility"] as EventParamValue.BooleanValue).value,
                    (records["involvement"] as EventParamValue.NullableStringValue).value?.let { json ->
                        try {
                            JSONObject(json).run {
                                ExperimentMarker(
                                    getLong("id"),
                                    getString("group")
                                )
                            }
                        } catch (e: JSONException) {
                            Logger.error("EventExperiment", e)
                            null
                        }
                    }
                )
            }
            else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
        }
    }

    override fun update(whereValues: List<EventParam>, db: DbModel): Int? {
        // The database update runs before the cache lookup, so it happens even when the method
        // then returns -1.
        val updatedRows = dataBase.update(tableName, whereValues, db.toList())
        // indexOf matches by DbModel equality. A model that is not in the cache returns -1 and
        // leaves the cache unchanged.
        val indexOf = models.indexOf(db)
        if (indexOf == -1) return -1
        // The model refreshes its own fields from its column list, and then its cache slot is set
        // to that same object.
        db.updateData(db.toList())
        models[indexOf] = db
        // Returns whatever count the database update reported.
        return updatedRows
    }

    override fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: DeleteMode): Int {
        // EXCEPT_ONE keeps only the cached models whose idKey matches a given model. Each dbModel
        // filters the result of the previous one, so with cached keys 1, 2 and 3, the list [2]
        // leaves [2], but the list [2, 3] leaves nothing.
        if (removerPattern == DeleteMode.EXCEPT_ONE) {
            dbModels.forEach { dbModel ->
                models.filter { it.idKey == dbModel.idKey }
                    .also {
                        models.clear()
                        models.addAll(it)
                    }
            }
        } else {
            // Other modes drop the first cached model with each given idKey. The search runs over
            // a copy so that removing does not disturb the list being searched.
            dbModels.forEach { dbModel ->
                ArrayList(models).firstOrNull { it.idKey == dbModel.idKey }?.apply {
                    models.remove(this)
                }
            }
        }
        // The cache is trimmed by dbModels, but the database delete is driven only by whereValues
        // and removerPattern, so the two must describe the same rows.
        return dataBase.delete(tableName, whereValues, removerPattern)
    }

    override fun deleteByKey(whereValues: List<EventParam>, removerPattern: DeleteMode): Int {
        // The loop iterates over a copy because removing from models while iterating it directly
        // would throw ConcurrentModificationException.
        ArrayList(models).forEach {
            // A model is dropped when its column list contains every where value. An empty
            // whereValues matches every model and clears the cache.
            if (it.toList().containsAll(whereValues)) {
                models.remove(it)
            }
        }
        // Returns the row count reported by the database delete.
        return dataBase.delete(tableName, whereValues, removerPattern)
    }

    override fun deleteAll() {
        // After clearing, the next getAll, or insert, reloads from the database.
        models.clear()
        // Passes an empty condition list with DeleteMode.JEST_ONE. The row count is discarded.
        dataBase.delete(tableName, listOf(), DeleteMode.JEST_ONE)
    }
}
