/*
 * Creates the SDK's SQLite schema through SQLiteOpenHelper, which calls onCreate once when the
 * database file is first created. Each TABLES entry's column text starts with a comma so it can
 * follow the fixed _id column. Booleans, ids and codes are INTEGER columns, matching the 1 and 0
 * that ContentValuesBuilder writes. Columns added to TABLES reach only databases created
 * afterwards, because existing files keep their tables unless onUpgrade changes them.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Creates the SDK's tables on first open. Each table has an _id rowid key, which select orders by.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The events entry yields CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,
        // userId INTEGER, code TEXT, eventJson TEXT).
        TABLES.forEach { (name, columns) ->
            db.execSQL("CREATE TABLE $name (_id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        }
    }

    /**
     * Runs when DATABASE_VERSION is above the version stored in an existing file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * The file name in the app's database directory; a different name opens a new, empty
         * database.
         */
        const val DATABASE_NAME = "eltenix.db"
        /**
         * SQLiteOpenHelper stores this number in the file and compares it on each open.
         */
        const val DATABASE_VERSION = 1

        // Table names are those Repository.createModel matches.
        private val TABLES = listOf(
            "projects" to ", applicationKey TEXT, activeUserId INTEGER, trackingAvailable INTEGER, " +
                "applicationBundle TEXT, applicationVersion TEXT, applicationBuildVersion TEXT, configuration TEXT, " +
                "isReferralSent INTEGER, savedTime INTEGER, isMigrated INTEGER",
            "users" to ", projectId INTEGER, userId TEXT, level INTEGER, sessionId INTEGER, " +
                "lastBackgroundTime INTEGER, resourceAggregationEnable INTEGER",
            "deviceIdentifiers" to ", projectId INTEGER, deviceIdentifier TEXT, previousDeviceIdentifier TEXT, " +
                "eltenixId INTEGER, crossPlatformEltenixId INTEGER, eltenixIdTimestamp INTEGER, uuid TEXT",
            "events" to ", userId INTEGER, code TEXT, eventJson TEXT",
            "reports" to ", userId INTEGER, packagesJson TEXT, uuid TEXT",
            "currencyAccrualResources" to ", userId INTEGER, type INTEGER, name TEXT, amount INTEGER, " +
                "source TEXT, timestamp INTEGER",
            "levelResource" to ", userId INTEGER, type INTEGER, name TEXT, amount INTEGER",
            "paymentMarks" to ", projectId INTEGER, orderId TEXT",
            "tutorialMarkEntry" to ", userId INTEGER, step INTEGER",
            "peopleCards" to ", userId INTEGER, json TEXT, changedKeys TEXT, updated INTEGER, cleared INTEGER",
            "sdkTools" to ", sdkVersion TEXT",
            "elteNixUuid" to ", uuid TEXT",
            "subscriptions" to ", projectId INTEGER, alreadySendRestoreEvent INTEGER",
            "abTestProject" to ", projectId INTEGER, version INTEGER, userProperties TEXT",
            "abTestExperiments" to ", projectId INTEGER, experimentId INTEGER, creationDate INTEGER, " +
                "updateDate INTEGER, completionDate INTEGER, isTesting INTEGER, parameters TEXT, conditions TEXT",
            "abTestExperimentsState" to ", userId INTEGER, experimentId INTEGER, runAbility INTEGER, involvement TEXT",
        )
    }
}
