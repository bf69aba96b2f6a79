/*
 * Copies params into an Android ContentValues, one put per param keyed by its name, so a row can
 * be written from a model's toList.
 */
package database

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

internal object ContentValuesBuilder {
    // Booleans are stored as 1 and 0, the form select compares and reads back.
    fun fill(cv: ContentValues, values: List<EventParam>): ContentValues {
        for (param in values) {
            // The when covers every subtype of the sealed EventParamValue, so a new subtype fails
            // to compile until it gets a branch here. Null nullable values become SQL NULL through
            // putNull. A later param with the same name replaces an earlier one in cv.
            when (val value = param.value) {
                is EventParamValue.IntValue -> cv.put(param.name, value.value)
                is EventParamValue.LongValue -> cv.put(param.name, value.value)
                is EventParamValue.DoubleValue -> cv.put(param.name, value.value)
                is EventParamValue.BooleanValue -> cv.put(param.name, if (value.value) 1 else 0)
                is EventParamValue.StringValue -> cv.put(param.name, value.value)
                is EventParamValue.FloatValue -> cv.put(param.name, value.value)
                is EventParamValue.NullableLongValue ->
                    if (value.value == null) cv.putNull(param.name) else cv.put(param.name, value.value)
                is EventParamValue.ByteValue -> cv.put(param.name, value.value)
                is EventParamValue.NullableStringValue ->
                    if (value.value == null) cv.putNull(param.name) else cv.put(param.name, value.value)
            }
        }
        // Returns the same cv passed in.
        return cv
    }
}
