/*
 * Checks the parsing of backend answers. A sparse config answer takes the default for each field
 * it omits, keeps the count and exclude block it gives, and round-trips through its own JSON,
 * while a truncated answer yields the shared ConfigErr object. A second test reads the app build
 * version back from the Versions JSON.
 */
package backendtests

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.backend.Versions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parser.ParameterParser

@RunWith(RobolectricTestRunner::class)
class ConfigParseTest {
    @Test
    fun sparseAnswerTakesDefaultsAndRoundTrips() {
        val d = ConfigEntry.defaultConfiguration()
        val parsed = ParameterParser().parse("""{"countForRequest":3,"exclude":{"version":5,"all":true}}""") as ConfigEntry
        assertEquals(
            listOf(d.timeForRequest, 3L, d.eventParamsCount.toLong(), d.sessionTimeout, d.aliveTimeout, d.currencyAggregationTimeout, 0L),
            parsed.run { listOf(timeForRequest, countForRequest.toLong(), eventParamsCount.toLong(), sessionTimeout, aliveTimeout, currencyAggregationTimeout, sbsConfigVersion) }
        )
        assertEquals(ExcludeEvents(5, true, null), parsed.exclude)
        assertNull(parsed.userProperties)
        assertEquals(parsed, ConfigEntry.fromJson(parsed.json))
        // Identity check: a parse failure returns the single ConfigErr instance.
        assertSame(ConfigErr, ParameterParser().parse("""{"countForRequest":"""))
    }

    @Test
    fun versionsCarryTheAppBuildVersion() {
        assertEquals("7", JSONObject(Versions("2.1.5", 215, "1.0", "7").json).getString("appBuildVersion"))
    }
}
