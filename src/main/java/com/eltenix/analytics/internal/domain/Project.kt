/*
 * Holds the stored state of one tracked application and maps it to and from database rows. init
 * reads every column of a DbRow into the constructor, and toList writes the fields out as named
 * EventParam values. updateData applies incoming params to a list from toList, then copies the
 * results back into the fields. Configuration is stored as its JSON text and rebuilt with
 * ConfigEntry.fromJson on both the read and the update paths. As a data class with mutable
 * properties, its equals and hashCode results change whenever updateData changes a field.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import database.BooleanColumnType
import database.ColumnDefinition
import database.DbRow
import database.EventParamValue
import database.InvolvementType
import database.ListColumnType
import database.NullableLongColumnType
import database.StringType

/**
 * idKey defaults to -1, and activeUserId, savedTime and the three application strings default to
 * null until set. applicationKey is the only property that cannot be reassigned.
 */
data class Project(
    override var idKey: Long = -1,
    val applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var configuration: ConfigEntry = ConfigEntry.defaultConfiguration(),
    var savedTime: Long? = null,
    var isReferralSent: Boolean = false,
    var isMigrated: Boolean = false
) : DbModel() {

    companion object {
        /**
         * A getter, so each access builds a new list. _id is listed here although toList produces
         * no entry for it.
         */
        val columnsTypes: List<ColumnDefinition>
            get() = listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("applicationKey", ListColumnType),
                ColumnDefinition("activeUserId", NullableLongColumnType),
                ColumnDefinition("trackingAvailable", BooleanColumnType),
                ColumnDefinition("applicationBundle", InvolvementType),
                ColumnDefinition("applicationVersion", InvolvementType),
                ColumnDefinition("applicationBuildVersion", InvolvementType),
                ColumnDefinition("configuration", ListColumnType),
                ColumnDefinition("isReferralSent", BooleanColumnType),
                ColumnDefinition("savedTime", NullableLongColumnType),
                ColumnDefinition("isMigrated", BooleanColumnType),
            )

        /**
         * Each entry must hold exactly the variant it is cast to, and the nullable columns must
         * still be present as Nullable wrappers, or the cast throws. The stored configuration text
         * is parsed back into a ConfigEntry here.
         */
        fun init(records: DbRow): DbModel {
            return Project(
                idKey = (records["_id"] as EventParamValue.LongValue).value,
                applicationKey = (records["applicationKey"] as EventParamValue.StringValue).value,
                activeUserId = (records["activeUserId"] as EventParamValue.NullableLongValue).value,
                trackingAvailable = (records["trackingAvailable"] as EventParamValue.BooleanValue).value,
                applicationBundle = (records["applicationBundle"] as EventParamValue.NullableStringValue).value,
                applicationVersion = (records["applicationVersion"] as EventParamValue.NullableStringValue).value,
                applicationBuildVersion = (records["applicationBuildVersion"] as EventParamValue.NullableStringValue).value,
                configuration = ConfigEntry.fromJson((records["configuration"] as EventParamValue.StringValue).value),
                isReferralSent = (records["isReferralSent"] as EventParamValue.BooleanValue).value,
                savedTime = (records["savedTime"] as EventParamValue.NullableLongValue).value,
                isMigrated = (records["isMigrated"] as EventParamValue.BooleanValue).value
            )
        }
    }

    override fun getModelColumnsTypes(): List<ColumnDefinition> = columnsTypes

    /**
     * Emits ten entries in the same order as the columns after _id. configuration goes out as
     * configuration.json, the text that init and updateData parse back.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("applicationKey", EventParamValue.StringValue(applicationKey)),
            EventParam("activeUserId", EventParamValue.NullableLongValue(activeUserId)),
            EventParam("trackingAvailable", EventParamValue.BooleanValue(trackingAvailable)),
            EventParam("applicationBundle", EventParamValue.NullableStringValue(applicationBundle)),
            EventParam("applicationVersion", EventParamValue.NullableStringValue(applicationVersion)),
            EventParam("applicationBuildVersion", EventParamValue.NullableStringValue(applicationBuildVersion)),
            EventParam("configuration", EventParamValue.StringValue(configuration.json)),
            EventParam("isReferralSent", EventParamValue.BooleanValue(isReferralSent)),
            EventParam("savedTime", EventParamValue.NullableLongValue(savedTime)),
            EventParam("isMigrated", EventParamValue.BooleanValue(isMigrated)),
        )
    }

    /**
     * The first loop only edits the local list, so a failure there changes nothing. A failing cast
     * during copy-back leaves the fields before it already updated and the ones after it
     * untouched.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Take over changed values by name, then copy them back into the fields
        val projectParams = toList()
        // Example: params [savedTime = NullableLongValue(5)] with savedTime null replaces the
        // savedTime entry. The copy-back below then sets this.savedTime to 5, and every other
        // field gets its own value back.
        for (newParam in eventParams) {
            for (p in projectParams) {
                if (p.name == newParam.name) {
                    // Values are compared with !=, so an equal incoming value leaves the entry as
                    // it is and the search goes on. When a value differs, the entry is replaced
                    // and the inner loop stops.
                    if (p.value != newParam.value) {
                        p.value = newParam.value
                        break
                    }
                }
            }
        }

        // Only these nine fields are copied back, so applicationKey keeps its current value
        // whatever eventParams holds. Each cast throws ClassCastException if the new value's type
        // differs from the field's.
        val activeUserId = projectParams.containsName("activeUserId");
        activeUserId?.let {
            this.activeUserId = (it.value as EventParamValue.NullableLongValue).value
        }

        val trackingAvailable = projectParams.containsName("trackingAvailable");
        trackingAvailable?.let {
            this.trackingAvailable = (it.value as EventParamValue.BooleanValue).value
        }

        val applicationBundle = projectParams.containsName("applicationBundle");
        applicationBundle?.let {
            this.applicationBundle = (it.value as EventParamValue.NullableStringValue).value
        }

        val applicationVersion = projectParams.containsName("applicationVersion");
        applicationVersion?.let {
            this.applicationVersion = (it.value as EventParamValue.NullableStringValue).value
        }

        val applicationBuildVersion = projectParams.containsName("applicationBuildVersion");
        applicationBuildVersion?.let {
            this.applicationBuildVersion = (it.value as EventParamValue.NullableStringValue).value
        }

        // The field is reassigned with the ConfigEntry.fromJson result of its JSON text, even when
        // no incoming param changed it.
        val configuration = projectParams.containsName("configuration");
        configuration?.let {
            this.configuration = ConfigEntry.fromJson((it.value as EventParamValue.StringValue).value)
        }

        val isReferralSent = projectParams.containsName("isReferralSent");
        isReferralSent?.let {
            this.isReferralSent = (it.value as EventParamValue.BooleanValue).value
        }

        val savedTime = projectParams.containsName("savedTime");
        savedTime?.let {
            this.savedTime = (it.value as EventParamValue.NullableLongValue).value
        }

        val isMigrated = projectParams.containsName("isMigrated");
        isMigrated?.let {
            this.isMigrated = (it.value as EventParamValue.BooleanValue).value
        }
    }
}
