package app.user

import org.json.JSONObject
import people.People

/**
 * The user's people parameters as the audience sees them under "pl".
 */
class UserSnapshot(
    val level: Int,
    val timestamp: Long,
    val parameters: Map<String, Any>,
    val extra: String?
) : People {
    override fun getJson(): String = JSONObject(parameters).toString()
}
