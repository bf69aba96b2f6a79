package legacy

import android.content.Context
import org.json.JSONObject

/**
 * Reads the user data of the previous SDK's serialized users storage. That object holds the active
 * user's id (its first String field), the tracking status (an int field) and a HashMap from user
 * id to that user's data map.
 */
class LegacySdkUserReader(key: String, context: Context) {
    val legacyUser = LegacyUser()

    fun findUserMap(map: Any, activeUser: Any?): Map<*, *>? = (map as? Map<*, *>)?.get(activeUser) as? Map<*, *>

    fun storeUser(user: Map<*, *>) {
        legacyUser.takeUserData(user)
    }
}

/**
 * Collects the legacy values under the keys Migration.migrateData reads.
 */
class LegacyUser {
    private var activeUser: Any? = null
    private var trackingStatus: Int? = null
    private val data = JSONObject()

    fun takeActiveUser(storage: Any) {
        val field = storage.javaClass.declaredFields.firstOrNull { it.type == String::class.java } ?: return
        field.isAccessible = true
        activeUser = field[storage]
    }

    fun activeUserIsNull(): Boolean = activeUser == null

    fun getActiveUser(): Any? = activeUser

    fun trackingStatusIsNull(): Boolean = trackingStatus == null

    fun takeTrackingStatus(status: Int) {
        trackingStatus = status
    }

    // Lists become JSON arrays and maps JSON objects; the map's key is the user id when the data
    // has none.
    fun takeUserData(user: Map<*, *>) {
        for (name in KEYS) {
            user[name]?.let { data.put(name, JSONObject.wrap(it)) }
        }
        if (!data.has("userId")) activeUser?.let { data.put("userId", it.toString()) }
    }

    // A tracking status of 1 means tracking was on.
    fun getAllData(): JSONObject {
        if (!data.has("trackingAvailable")) trackingStatus?.let { data.put("trackingAvailable", it == 1) }
        return data
    }

    private companion object {
        val KEYS = listOf("deviceId", "level", "userId", "trackingAvailable", "tutorCompletedSteps", "userCard", "transactionIds")
    }
}
