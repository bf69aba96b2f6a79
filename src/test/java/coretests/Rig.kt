/*
 * Each core test seeds data through sql or legacy, then calls start, which starts a stub from
 * seed-core.json, points the backend URL property at it and initializes the SDK; stop shuts the
 * stub down after the test. Reads go through rows and one, which query the SDK's database on its
 * incoming queue. reportsWith counts the stored reports whose JSON contains a text.
 */
package coretests

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import database.DatabaseHelper
import org.robolectric.RuntimeEnvironment
import testutil.Sdk
import testutil.StubServer

/** Shared setup of the core tests: stub, init, SQL reads of the SDK's database, legacy data. */
object Rig {
    const val KEY = "coreKey"
    val ctx get() = RuntimeEnvironment.getApplication()
    var stub: StubServer? = null
    private val db by lazy { DatabaseHelper(ctx).writableDatabase }

    fun start(key: String = KEY, tracking: DTDTrackingStatus = DTDTrackingStatus.Unknown) {
        stub = StubServer("src/test/resources/seed-core.json").apply { start() }
        System.setProperty("eltenix.backend.url", stub!!.url)
        Core.initialize(key, DTDAnalyticsConfiguration().apply { trackingAvailability = tracking }, ctx)
    }

    fun stop() = stub?.stop()

    fun sql(s: String) = db.execSQL(s)

    /** Rows of a query, each column as text, read on the SDK's incoming queue. */
    fun rows(q: String): List<List<String?>> = Sdk.onIncoming {
        // The cursor is moved before each row is read, and getString returns each column as text
        // or null.
        db.rawQuery(q, null).use { c -> List(c.count) { c.moveToNext(); List(c.columnCount) { c.getString(it) } } }
    }

    fun one(q: String): String? = rows(q).single().single()

    fun reportsWith(text: String) = stub!!.reports(KEY).let { a -> (0 until a.length()).count { text in a.getJSONObject(it).toString() } }

    fun timers(): List<Any?> = Sdk.onIncoming {
        val t = Core.analyticsProxy.analyticsLogic!!.timers
        listOf("aliveTimer", "requestTimer", "activityTimer", "currencyAccrualTimer")
            .map { t.javaClass.getDeclaredField(it).apply { isAccessible = true }[t] }
    }

    fun legacy(json: String) =
        ctx.getSharedPreferences("MyPrefsFile", 0).edit().putString(KEY, json).commit()
}
