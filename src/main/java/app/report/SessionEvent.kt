/*
 * Session progress record, serialised as a JSON object string for reporting. The timestamp is
 * taken at construction and is left out of equals and hashCode. Two events with the same level,
 * session, step and list therefore compare equal whenever they were created.
 */
package app.report

import app.tracking.CodedJsonItem
import org.json.JSONArray
import org.json.JSONObject

class SessionEvent(
    val level: Int,
    val sessionId: Long,
    val step: Int,
    val inProgress: List<String>?
) : CodedJsonItem {

    val timestamp = System.currentTimeMillis()

    override val code: String
        get() = ""

    override val json: String get() {
        val jsonObj = JSONObject()
        // Each key is added once to a fresh object, so accumulate stores a single value rather
        // than an array.
        jsonObj.accumulate("code", code)
        jsonObj.accumulate("timestamp", timestamp)
        jsonObj.accumulate("level", level)
        jsonObj.accumulate("sessionId", sessionId)
        jsonObj.accumulate("step", step)

        // A null list and an empty list both omit the key, though equals still tells them apart.
        inProgress?.let { list ->
            if (list.isNotEmpty()) {
                val arr = JSONArray()
                list.forEach {
                    arr.put(it)
                }
                jsonObj.accumulate("inProgress", arr)
            }
        }
        return jsonObj.toString()
    }

    override fun toString(): String {
        return with(StringBuffer()) {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            append("\t step: $step\n")
            if (!inProgress.isNullOrEmpty())
                append("\t inProgress: $inProgress\n")
            toString()
        }
    }


    /**
     * Uses the same fields as equals, combined with the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false

        return true
    }

}
