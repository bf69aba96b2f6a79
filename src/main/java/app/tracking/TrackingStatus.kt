/*
 * Records whether tracking is allowed, together with the time the record was created, as a coded
 * JSON item. json builds a {"code", "timestamp", "trackingAllowed"} object on every read. Equality
 * and hashing consider only the flag.
 */
package app.tracking

import org.json.JSONObject

private const val CODE = "ts"

internal class TrackingStatus(private val trackingAllowed: Boolean): CodedJsonItem {
    /**
     * Captured once at construction, so json reports when this status was created, not when it
     * was serialized.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override val code: String = CODE

    /**
     * The timestamp is the construction time, so reading json repeatedly gives the same output.
     */
    override val json: String get() {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", CODE)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("trackingAllowed", trackingAllowed)
        return jsonObject.toString()
    }

    override fun toString(): String {
        val ret = StringBuffer()
        ret.append("\n\t code: ").append(CODE).append('\n')
            .append("\t timestamp: ").append(timestamp).append('\n')
            .append("\t trackingAllowed: ").append(trackingAllowed).append('\n')

        return ret.toString()
    }

    /**
     * This returns 1 or 0 from the flag alone, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return if (trackingAllowed) 1 else 0
    }

    /**
     * The timestamp is ignored, so two statuses created at different times with the same flag are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingStatus) return false

        if (trackingAllowed != other.trackingAllowed) return false

        return true
    }
}
