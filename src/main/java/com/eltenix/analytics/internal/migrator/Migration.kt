/*
 * Moves a user's saved state from an older SDK's storage into the current CoreFactory storages,
 * once per project. migrateData first reads a JSON string from shared preferences under the
 * constructor's key. If that is empty, it falls back to readLegacyData, which deserializes a Java
 * object file and collects its fields through LegacySdkUserReader. From the resulting JSON it
 * restores the device uuid, finds or creates a User row, and inserts payment marks, tutorial steps
 * and a people card. markProjectMigrated runs last and sets isMigrated, which makes later
 * migrateData calls return early; resetMigration clears that flag again.
 */
package com.eltenix.analytics.internal.migrator

import android.content.Context
import app.report.UserStepModel
import payment.PaymentMark
import people.JsonToMapConverter
import people.PeopleCard
import database.EventParamValue
import legacy.LegacySdkUserReader
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.utils.JsonPretty
import com.eltenix.core.utils.IOUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Migration для миграции данных пользователя статистики из предыдущей версии SDK.
 */
internal class Migration(private val key: String, private val coreFactory: CoreFactory, val context: Context) :
    IMigration {
    /**
     * Base name of the serialized legacy file; readLegacyData appends "1" to it.
     */
    private val usersStorageName = "UsersStorages"
    private val prefsFileName = "MyPrefsFile"
    private val genderKey = "gender"

    /**
     * The order matters: uuid first, then the user row, because the user may take the uuid as its
     * userId, then child records that need the user's or project's idKey, and the migrated flag
     * last.
     */
    override fun migrateData(activeProject: Project) {
        try {
            val sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            val prefs = sharedPreferences?.getString(key, "")
            // A missing or empty preference becomes "{}", so the parsed object has length 0 and
            // the file fallback is tried.
            val metaLegacyData = if (prefs != "" && prefs != null) prefs else "{}"
            val metaDevice = JSONObject(metaLegacyData)
            val legacyData = if (metaDevice.length() == 0) {
                readLegacyData()
            } else {
                metaDevice
            }
            // When neither source yields data, the method returns without touching the project, so
            // isMigrated stays as it was.
            if (legacyData.length() == 0) {
                return
            }

            // The flag is checked only after both sources have been read; an already migrated
            // project returns before anything is written.
            if (activeProject.isMigrated) {
                return
            }
            // Read uuid from file and migrate
            var elteNixUuid: String? = null
            // Any failure reading store_for_udid is swallowed and leaves elteNixUuid null, so
            // deviceId from the legacy data is tried instead.
            try {
                val path = context.getFileStreamPath("store_for_udid")
                if (path.exists()) {
                    elteNixUuid = IOUtils.loadString(path)
                }
            } catch (ignored: Exception) {
            }
            if (elteNixUuid != null) {
                migrateUuid(elteNixUuid)
            } else { //если файла нет, берём из хранилища
                // deviceId is used only when the uuid file was missing or unreadable, and it is
                // then also used as the user fallback below.
                elteNixUuid = if (legacyData.isNull("deviceId")) null else legacyData.getString("deviceId")
                if (elteNixUuid != null) {
                    migrateUuid(elteNixUuid)
                }
            }
            //restore rest data
            val level: Int? = if(legacyData.isNull("level")) null else legacyData.getInt("level")
            // Each optional field becomes null when its key is absent or JSON null; a present
            // value of the wrong type makes the getter throw, and the outer catch handles that.
            val userId: String? = if(legacyData.isNull("userId")) null else legacyData.getString("userId")
            val trackingAvailable: Boolean? = if(legacyData.isNull("trackingAvailable")) null else legacyData.getBoolean("trackingAvailable")
            val tutorCompletedSteps: JSONArray? = if(legacyData.isNull("tutorCompletedSteps")) null else legacyData.getJSONArray("tutorCompletedSteps")
            val userCard: JSONObject? = if(legacyData.isNull("userCard")) null else legacyData.getJSONObject("userCard")
            val transactionIds: JSONArray? = if(legacyData.isNull("transactionIds")) null else legacyData.getJSONArray("transactionIds")
            // level is required, but by this point the uuid has already been stored.
            if (level == null) {
                Logger.error("Migration failed: level not found")
                return
            }
            // Without userId the uuid stands in; for example, with no userId and deviceId "abc",
            // the user is looked up or created with userId "abc".
            val migratedUserId = userId ?: elteNixUuid
            if (migratedUserId == null) {
                Logger.error("Migration failed: userId not found")
                return
            }
            val user: User =
                findOrCreateUser(activeProject.idKey, level, migratedUserId)

            // Transaction ids hang off the project's idKey, while tutorial steps and the people
            // card hang off the user's idKey.
            if (transactionIds != null)
                migrateTransactionIds(transactionIds, activeProject.idKey)

            if (tutorCompletedSteps != null)
                migrateTutorialCompletedSteps(tutorCompletedSteps, user.idKey)

            if (userCard != null)
                migratePeopleCard(user.idKey, userCard)

            // If any earlier step throws, this is never reached, isMigrated stays false, and the
            // next migrateData call runs the whole migration again.
            markProjectMigrated(activeProject, user, trackingAvailable)

            Logger.debug("Completely migrate data with data: " +
                    "\n\t${JsonPretty.toPrettyJson(legacyData.toString())}", null
            )
        } catch (e: Exception) {
            // Errors are only logged; callers never see an exception from migrateData.
            Logger.error("[Migration]", e)
        }
    }

    /**
     * Clears the flag and persists the project row matched by applicationKey, so the next
     * migrateData call migrates again if legacy data still exists.
     */
    internal fun resetMigration(activeProject: Project) {
        activeProject.isMigrated = false
        coreFactory.projectStorage.update(
            listOf(EventParam("applicationKey", EventParamValue.StringValue(activeProject.applicationKey))),
            activeProject
        )
    }

    /**
     * Looks for UsersStorages1 directly under filesDir first, then under filesDir/<key>/, and
     * returns an empty JSONObject when no usable object is found.
     */
    private fun readLegacyData(): JSONObject {
        val legacyReader = LegacySdkUserReader(key, context)
        var usersStorage: Any? = null
        synchronized(legacyReader) {
            var `in`: FileInputStream? = null
            try {
                val fileName = "${usersStorageName}1"
                val file = File(
                    context.filesDir.absolutePath.toString() + File.separator.toString() + fileName
                )
                if (file.exists()) {
                    `in` = FileInputStream(file)
                } else {
                    // The key directory is created even if no legacy file is then found in it.
                    File(
                        context.filesDir.absolutePath.toString() + File.separator.toString() + key + File.separator.toString()
                    ).mkdirs()
                    val path = (context.filesDir.absolutePath.toString() + File.separator.toString()
                            + key + File.separator.toString() + fileName)
                    val legacyFile = File(path)
                    if (legacyFile.exists()) {
                        `in` = FileInputStream(legacyFile)
                    }
                }
            } catch (ex: FileNotFoundException) {
                Logger.error("File not found ", ex)
            } catch (ex: Exception) {
                Logger.error("Exception while read file ", ex)
            }
            if (`in` != null) {
                var objectStream: ObjectInputStream? = null
                try {
                    // An empty file is skipped. Any deserialization error is ignored, which leaves
                    // usersStorage null, so the method returns an empty JSON object.
                    if (`in`!!.available() > 0) {
                        objectStream = ObjectInputStream(`in`)
                        usersStorage = objectStream.readObject()
                    }
                } catch (ignored: java.lang.Exception) {
                } finally {
                    // Both streams are closed here whether or not reading succeeded.
                    try {
                        if (objectStream != null) objectStream.close()
                        `in`!!.close()
                    } catch (e: IOException) {
                        Logger.error("[Migration]", e)
                    }
                }
            }
        }
        if (usersStorage == null) {
            return JSONObject()
        }
        var result: JSONObject? = null
        try {
            // If the reader finds no active user in the object, the result is an empty JSON
            // object.
            legacyReader.legacyUser.takeActiveUser(usersStorage)
            if (legacyReader.legacyUser.activeUserIsNull()) {
                result = JSONObject()
            } else {
                val activeUser = legacyReader.legacyUser.getActiveUser()
                val fields = usersStorage!!.javaClass.declaredFields
                // Every non-null field is visited. The first Int value seen sets the tracking
                // status once, because later Ints are ignored after trackingStatusIsNull turns
                // false.
                for (field in fields) {
                    field.isAccessible = true
                    val value = field[usersStorage]
                    if (value == null) continue
                    if (legacyReader.legacyUser.trackingStatusIsNull() && value is Int) {
                        legacyReader.legacyUser.takeTrackingStatus(value)
                    }
                    val mapFields = usersStorage!!.javaClass.declaredFields
                    // For each outer field, this scans for the first field holding a HashMap,
                    // searches it for the active user, then stops; the same map is therefore
                    // searched once per non-null outer field.
                    for (mapField in mapFields) {
                        mapField.isAccessible = true
                        val usersMap = mapField[usersStorage]
                        // The simple-name check matches only plain HashMap, so subclasses such as
                        // LinkedHashMap are skipped.
                        if (usersMap == null || usersMap.javaClass.simpleName != "HashMap") continue
                        val hashMapGot =
                            legacyReader.findUserMap(usersMap, activeUser)
                        if (hashMapGot != null) {
                            legacyReader.storeUser(hashMapGot)
                        }
                        break
                    }
                }

                // The object returned here is what migrateData reads its deviceId, level, userId
                // and other keys from.
                result = legacyReader.legacyUser.getAllData()
            }

        } catch (ex: Exception) {
            Logger.error("[Migration]", ex)
        }
        // If an exception was caught above, result is still null and this throws, which reaches
        // migrateData's catch.
        return result!!
    }

    /**
     * Ищем юзера по id в БД
     * Если не находим создаём новый объект в таблице [User]
     *
     * @return Созданный или полученный юзер
     */
    private fun findOrCreateUser(projectId: Long, level: Int, userId: String): User {
        // Loads every user row and filters in memory by project and userId. An existing row is
        // returned unchanged, so the legacy level is not applied to it.
        coreFactory.userStorage.getAll(User.columnsTypes).map { it as User }.firstOrNull { it.projectId == projectId && it.userId == userId }?.let {
            return it
        }
        val user = User(projectId = projectId, level = level, userId = userId)
        coreFactory.userStorage.insert(user)
        return user
    }

    /**
     * Метод для миграции данных пользовательской карты
     *
     * @param userCard Данные в виде JSONObject. Карта
     * пользовательских данных
     */
    private fun migratePeopleCard(userId: Long, userCard: JSONObject) {

        // Each card entry becomes its own single-key object; for example, {"gender":2,"name":"A"}
        // becomes [{"gender":"Female"},{"name":"A"}].
        val peopleCardJsonArray = JSONArray()
        val iter: MutableIterator<String?> = userCard.keys()
        while (iter.hasNext()) {
            val key = iter.next()!!
            val jsonOb = JSONObject()
            if (key == genderKey) {
                // The legacy gender code maps 1 to Male, 2 to Female and anything else to Unknown;
                // a non-numeric value makes getInt throw.
                val gender: DTDGender = when (userCard.getInt(key)) {
                    1 -> {
                        DTDGender.Male
                    }
                    2 -> {
                        DTDGender.Female
                    }
                    else -> {
                        DTDGender.Unknown
                    }
                }
                jsonOb.accumulate(key, gender.name)
            } else {
                jsonOb.accumulate(key, userCard[key])
            }
            peopleCardJsonArray.put(jsonOb)
        }

        // The same array string is stored as platformCard and, converted, as androidCard.
        val peopleCard = PeopleCard(
            1L,
            userId = userId,
            platformCard = peopleCardJsonArray.toString(),
            androidCard = JsonToMapConverter.convert(peopleCardJsonArray.toString()),
            isSendToServer = true
        )

        coreFactory.peopleCardStorage.insert(peopleCard)
    }

    /**
     * Метод переносит сохранённые transactionId
     *
     * @param transactions JSONArray с телами transactionId от которых будет создаваться [PaymentMark]
     */
    private fun migrateTransactionIds(transactions: JSONArray, projectId: Long) {
        for (i in 0 until transactions.length()){
            // One PaymentMark is inserted per array entry, in array order.
            val paymentMark = PaymentMark(-1L, projectId = projectId, transactionId = transactions.getString(i))
            coreFactory.paymentMarkStorage.insert(paymentMark)
        }
    }

    /**
     * Метод для переноса завершённых шагов туториала
     *
     * @param completedSteps JSONArray из старых данных
     * @param userId Id пользователя из [User]
     */
    private fun migrateTutorialCompletedSteps(completedSteps: JSONArray, userId: Long) {
        for (i in 0 until completedSteps.length()) {
            // Each array entry must be an int step number, or getInt throws and aborts the
            // migration.
            val model = UserStepModel(-1L, userId = userId, step = completedSteps.getInt(i))
            coreFactory.tutorialMarkStorage.insert(model)
        }
    }

    private fun markProjectMigrated(project: Project, user: User, trackingAvailable: Boolean?) {
        project.activeUserId = user.idKey
        project.isMigrated = true
        // The project's trackingAvailable is overwritten only when the legacy data contained that
        // key.
        trackingAvailable?.let { project.trackingAvailable = it }
        coreFactory.projectStorage.update(
            listOf(EventParam("applicationKey", EventParamValue.StringValue(project.applicationKey))),
            project
        )
    }

    /**
     * Keeps a single uuid row: it inserts one when the table is empty, otherwise it updates the
     * first row by its _id with the legacy value.
     */
    private fun migrateUuid(customUUIDFromSDK:String){
        val storage = coreFactory.elteNixUuidStorage
        val currentUuid = storage.getAll(ElteNixUuid.columnsTypes).firstOrNull()
        val newUuid = ElteNixUuid(elteNixUUID = customUUIDFromSDK)

        if (currentUuid == null) {
            storage.insert(newUuid)
            Logger.debug("[Migration] CustomUUID:$customUUIDFromSDK is insert")
        } else {
            storage.update(
                        listOf(EventParam("_id", EventParamValue.LongValue(currentUuid.idKey) )),
                        newUuid
                    )
            Logger.debug("[Migration] CustomUUID:$customUUIDFromSDK is update")
        }
    }
}
