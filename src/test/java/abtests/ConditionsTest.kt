/*
 * Tests how stored A/B experiments are matched: compareValue on single values, version comparison,
 * local conditions against an event's JSON, and backend conditions against audience and people
 * data. Every experiment is built in memory with proxy fakes for the repositories and the state
 * manager, so no database or network is used.
 */
package abtests

import abtest.AbTestExperiments
import app.analytics.AudienceState
import app.analytics.Comparison
import app.analytics.Condition
import app.analytics.ConditionsType
import app.analytics.ConditionsType.BACKEND
import app.analytics.ConditionsType.LOCAL
import app.analytics.ExperimentRecord
import app.user.UserSnapshot
import app.util.Version
import app.util.VersionComparator
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import model.ExperimentState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ConditionsTest {
    /**
     * Built with no conditions; only its compareValue is used.
     */
    private val ab = experiments()

    /**
     * Dynamic proxy that answers each call by method name alone, ignoring the arguments.
     */
    private fun <T> fake(c: Class<T>, answer: (String) -> Any?): T =
        c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, _ -> answer(m.name) })

    /** One stored experiment (id 1, 2, ...) per condition, all runnable for user 1 of project 1. */
    private fun experiments(vararg conditions: Condition, people: Map<String, Any> = emptyMap()): AbTestExperiments {
        val records = conditions.mapIndexed { i, c -> ExperimentRecord(projectId = 1, experimentId = i + 1L, conditions = listOf(c)) }
        val states = records.map { ExperimentState(0, 1, it.experimentId, true, null) }
        val user = User(1, projectId = 1)
        val project = Project(1, "key")
        // getActiveUser returns the user; every other call returns the project.
        val state = fake(IStateManager::class.java) { if (it == "getActiveUser") user else project }
        // Each repository fake returns its own list, records or states, for any call.
        return AbTestExperiments(fake(IRepository::class.java) { records }, fake(IRepository::class.java) { states }, state, AbTestManager()).apply {
            setConfig(AudienceState(5.0, "US", "en", null, 3, UserSnapshot(3, 0L, people, null)).apply { purchaseCount = 2L })
        }
    }

    /**
     * The path is split on dots, so "vip.tier" becomes ["vip", "tier"].
     */
    private fun cond(type: ConditionsType, code: String, path: String, op: String, value: String) =
        Condition(code, path.split('.').toMutableList(), type, Comparison(op, value))

    /**
     * Each triple is operator, expected text, actual value.
     */
    private fun check(vararg cases: Triple<String, String, Any>) = cases.map { ab.compareValue(it.first, it.second, it.third) }

    @Test
    fun equalityAndOrderOnNumbersAndStrings() {
        // Numbers compare by value across Int, Long and Double, e.g. "3" equals 3, and != is the
        // negation.
        assertEquals(listOf(true, false, true, true, false, true, false),
            check(Triple("==", "3", 3), Triple("==", "3", 4L), Triple("==", "2.5", 2.5), Triple("==", "US", "US"),
                Triple("!=", "US", "US"), Triple("!=", "3", 4), Triple("!=", "3", 3L)))
        // Order puts the actual value on the left: 3 > 2 and 2.0 < 2.5 hold, while string operands
        // give false.
        assertEquals(listOf(true, false, true, false, true, false, true, false, false),
            check(Triple(">", "2", 3), Triple(">", "3", 3L), Triple("<", "2.5", 2.0), Triple("<", "2", 2),
                Triple(">=", "3", 3L), Triple(">=", "3.5", 3.0), Triple("<=", "3", 3), Triple("<=", "2", 3), Triple(">", "a", "b")))
    }

    @Test
    fun inNotInAndBoolean() {
        // IN and NOT IN read the expected text as a JSON array, and an empty array contains
        // nothing. boolean matches only an actual Boolean, so the string "true" fails.
        assertEquals(listOf(true, false, true, false, true, true, false, false, false),
            check(Triple("IN", "[1,2,3]", 2), Triple("IN", "[\"US\",\"DE\"]", "FR"), Triple("IN", "[\"US\",\"DE\"]", "DE"),
                Triple("NOT IN", "[1,2]", 2), Triple("NOT IN", "[\"US\"]", "FR"),
                Triple("boolean", "true", true), Triple("boolean", "false", true), Triple("boolean", "true", "true"),
                Triple("IN", "[]", 1)))
    }

    @Test
    fun versionsUnderFirstVersionCompareAsVersions() {
        // Versions compare part by part, not as decimals: 1.10 is above 1.9, and 1.2 equals 1.2.0.
        assertEquals(listOf(true, true, true, true, true, false, true, false),
            check(Triple(">", "1.9", Version("1.10")), Triple(">", "1.10", Version("2.0")), Triple("<", "1.0.1", Version("1.0")),
                Triple("==", "1.2", Version("1.2.0")), Triple(">=", "2.9", Version("3")), Triple("<=", "1.9", Version("1.10")),
                Triple("IN", "[\"1.2\",\"1.3\"]", Version("1.3")), Triple("NOT IN", "[\"1.3\"]", Version("1.3"))))
        // A shorter text that is a prefix of the other ranks lower.
        assertEquals(listOf(-1, 1), listOf(VersionComparator.compareVersions("1a", "1ab"), VersionComparator.compareVersions("1ab", "1a")))
        val local = experiments(cond(LOCAL, "ev", "app.firstVersion", ">", "1.9"))
        // The event's firstVersion "1.10" beats "1.9" only under version order, so experiment 1
        // matches.
        assertEquals(listOf(1L), local.getMatchingExperiments(EventObject(code = "ev", eventJson = """{"app":{"firstVersion":"1.10"}}""")))
    }

    @Test
    fun localConditionsOnlyOnEventsOfTheirMask() {
        val local = experiments(cond(LOCAL, "lu", "level", ">=", "2"), cond(LOCAL, "pay", "price", "<", "10"))
        fun match(code: String, json: String) = local.getMatchingExperiments(EventObject(code = code, eventJson = json))
        // Expected: lu with level 3 or 2 matches 1, lu with level 1 and the unknown code xx match
        // nothing, and pay with price 5 matches 2 only.
        assertEquals(listOf(listOf(1L), emptyList(), emptyList(), listOf(1L), listOf(2L)),
            listOf(match("lu", """{"level":3}"""), match("lu", """{"level":1}"""), match("xx", """{"level":3}"""),
                match("lu", """{"level":2,"price":5}"""), match("pay", """{"price":5}""")))
    }

    @Test
    fun backendConditionsOnAudienceAndPeople() {
        val backend = experiments(
            cond(BACKEND, "di", "level", ">=", "2"), cond(BACKEND, "di", "country", "IN", "[\"US\",\"DE\"]"),
            cond(BACKEND, "pl", "vip.tier", "==", "2"), cond(BACKEND, "di", "level", ">=", "5"),
            cond(BACKEND, "pl", "vip.missing", "==", "2"), cond(BACKEND, "di", "pCount", ">", "1"),
            cond(BACKEND, "di", "language", "==", "de"),
            people = mapOf("vip" to mapOf("tier" to 2)))
        // A null event checks backend conditions only: 4 (level >= 5), 5 (missing people path) and
        // 7 (language de) fail.
        assertEquals(listOf(1L, 2L, 3L, 6L), backend.getMatchingExperiments(null))
    }
}
