package storagetests

import app.analytics.AbTestsProject
import app.analytics.Comparison
import app.analytics.Condition
import app.analytics.ConditionsType
import app.analytics.ExperimentMarker
import app.analytics.ExperimentRecord
import app.report.UserStepModel
import com.eltenix.analytics.internal.backend.BackendUserProperties
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ExcludeEvents
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.IMigration
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import config.ConfigProperties
import database.DatabaseHelper
import database.DeleteMode
import database.EventParamValue
import experiments.EventParameter
import model.ExperimentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reports.ReportPayload
import reports.ReportRecord

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun repo(table: String) = Repository(table, SQLiteProvider(DatabaseHelper(ctx)))

    private fun ids(models: List<DbModel>) = models.map { EventParam("_id", EventParamValue.LongValue(it.idKey)) }

    private fun users(r: Repository) = r.getAll(User.columnsTypes).map { it as User }

    // Inserts through one Repository, reads back through a new one over the same file.
    @Suppress("UNCHECKED_CAST")
    private fun <T : DbModel> roundTrip(table: String, vararg models: T): List<T> {
        val r = repo(table)
        models.forEach { r.insert(it) }
        val back = repo(table).getAll(models[0].getModelColumnsTypes()) as List<T>
        assertEquals(models.map { it.idKey to it.toList() }, back.map { it.idKey to it.toList() })
        return back
    }

    @Before
    fun freshDatabase() {
        ctx.deleteDatabase(DatabaseHelper.DATABASE_NAME)
    }

    @Test
    fun modelsComeBackFromNewRepository() {
        val config = ConfigEntry.defaultConfiguration().apply {
            countForRequest = 2
            exclude = ExcludeEvents(3, true, mapOf("lvl" to listOf("a")))
            userProperties = BackendUserProperties("RU")
        }
        val project = Project(applicationKey = "key", activeUserId = 7, applicationBundle = "b",
            configuration = config, savedTime = 5, isMigrated = true)
        assertEquals(project, roundTrip("projects", project)[0])
        roundTrip("users", User(projectId = 1, userId = "u1", level = 4, sessionId = 9, resourceAggregationEnable = false))
        val payload = ReportPayload("en", "1.0", "10", "2.1", 21, "bundle", "Native", "gp", listOf("""{"code":"ce"}"""))
        val report = ReportRecord(userId = 2, packages = listOf(payload, payload.copy(appVersion = null, events = null)))
        report.packagesJson = report.json
        assertEquals(report.packages, roundTrip("reports", report)[0].packages)
        val exp = ExperimentRecord(-1, 1, 42, 100, 200, 300, true,
            listOf(EventParameter("speed", mapOf("A" to "1", "B" to "2"))),
            listOf(Condition("lvl", mutableListOf("p", "level"), ConditionsType.LOCAL, Comparison("\$gte", "3"))))
        val expBack = roundTrip("abTestExperiments", exp)[0]
        assertEquals(exp.parameters to exp.conditions, expBack.parameters to expBack.conditions)
        val state = ExperimentState(-1, 1, 42, true, ExperimentMarker(42, "B"))
        assertEquals(state.marker, roundTrip("abTestExperimentsState", state)[0].marker)
    }

    @Test
    fun projectUpdateDataTakesNewConfiguration() {
        val project = Project(applicationKey = "key")
        val config = ConfigEntry.defaultConfiguration().apply { countForRequest = 3 }
        project.updateData(listOf(EventParam("configuration", EventParamValue.StringValue(config.json))))
        assertEquals(config, project.configuration)
    }

    @Test
    fun nullCellsComeBackAsNull() {
        roundTrip("users", User(projectId = 1))
        assertTrue(roundTrip("reports", ReportRecord(packages = emptyList()))[0].packages.isEmpty())
        assertNull(roundTrip("abTestExperimentsState", ExperimentState(-1, 1, 2, false, null))[0].marker)
    }

    @Test
    fun updateAndDeleteByIdChangeOnlyThoseRows() {
        val a = repo("users")
        val all = (0..4).map { User(projectId = 1, userId = "u$it").also(a::insert) }
        all[1].level = 9
        assertEquals(1, a.update(ids(all.slice(1..1)), all[1]))
        assertEquals(1, a.delete(all.slice(0..0), ids(all.slice(0..0)), DeleteMode.JEST_ONE))
        assertEquals(2, a.delete(all.slice(2..3), ids(all.slice(2..3)), DeleteMode.JEST_ONE))
        for (r in listOf(a, repo("users"))) {
            assertEquals(listOf("u1" to 9, "u4" to 0), users(r).map { it.userId to it.level })
        }
        a.deleteAll()
        assertTrue(users(a).isEmpty())
        assertTrue(users(repo("users")).isEmpty())
    }

    @Test
    fun insertKeepsStoredRowsAndUncachedUpdateStillWrites() {
        val old = User(projectId = 1, userId = "old").also(repo("users")::insert)
        val b = repo("users")
        b.insert(User(projectId = 1, userId = "new"))
        assertEquals(listOf("old", "new"), users(b).map { it.userId })
        old.level = 5
        assertEquals(-1, b.update(ids(listOf(old)), old))
        assertEquals(5, users(repo("users"))[0].level)
    }

    @Test
    fun abTestProjectKeepsCountryThroughUpdates() {
        val a = repo("abTestProject")
        val p = AbTestsProject(projectId = 1, version = 1, userProperties = ConfigProperties("RU")).also(a::insert)
        repeat(2) {
            p.version++
            a.update(ids(listOf(p)), p)
        }
        val expected = AbTestsProject(p.idKey, 1, 3, ConfigProperties("RU"))
        for (r in listOf(a, repo("abTestProject"))) assertEquals(expected, r.getAll(AbTestsProject.createColumns()).single())
    }

    @Test
    fun tutorialStepIsStoredOncePerUserAndStep() {
        val f = CoreFactory(ctx)
        val state = StateManager(
            DeviceManager(f.platform, f.identifiersStorage, f.elteNixUuidStorage, f.toolsStorage),
            CoreManager("key", f.projectStorage, f.userStorage), null,
            object : IMigration { override fun migrateData(activeProject: Project) {} })
        val service = UserService(state, f.userStorage, f.tutorialMarkStorage)
        service.activateUser("u1")
        val first = state.activeUser.idKey
        repeat(2) { service.markTutorialStep(3) }
        assertTrue(service.isTutorialStepMarked(3))
        assertFalse(service.isTutorialStepMarked(4))
        service.activateUser("u2")
        assertFalse(service.isTutorialStepMarked(3))
        service.markTutorialStep(3)
        assertTrue(service.isTutorialStepMarked(3))
        val rows = repo("tutorialMarkEntry").getAll(UserStepModel.COLUMNS.getColumnTypes()).map { it as UserStepModel }
        assertEquals(listOf(first to 3, state.activeUser.idKey to 3), rows.map { it.userId to it.step })
    }
}
