/*
 * Seeds the A/B tables with one live and one expired experiment for project 1, plus another
 * project's config record, then starts the module and checks the stored experiments in two stages.
 * Right after start, only the expired 88 is gone from the experiment and state tables. Once the
 * remote configuration arrives, 77 is dropped as unlisted, the fetched 101 and 102 are stored with
 * states for the active user, and only project 1's config record gets a new version.
 */
package abtests

import app.analytics.AbTestsProject
import app.analytics.ExperimentRecord
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.analytics.internal.storage.SQLiteProvider
import database.DatabaseHelper
import model.ExperimentState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    @After fun end() { Ab.stop() }

    @Test
    fun storesLiveExperimentsDropsExpiredOnStartAndUnlistedOnFetch() {
        // Builds a repository over the named table, using the SDK's database helper on the test
        // context.
        val repo = { t: String -> Repository(t, SQLiteProvider(DatabaseHelper(Ab.ctx))) }
        // project 1 is the first project the SDK creates; 77 is unlisted by the stub, 88 expired
        repo("abTestExperiments").apply {
            insert(ExperimentRecord(projectId = 1, experimentId = 77))
            insert(ExperimentRecord(projectId = 1, experimentId = 88, completionDate = 1000))
        }
        repo("abTestExperimentsState").apply {
            insert(ExperimentState(-1, 1, 77, false, null))
            insert(ExperimentState(-1, 1, 88, true, null))
        }
        // another project's config record comes first, so project 1's record has _id 2
        repo("abTestProject").apply {
            insert(AbTestsProject(projectId = 5))
            insert(AbTestsProject(projectId = 1))
        }
        Ab.start()
        // read right after the start, before the fetched experiments arrive
        assertEquals(listOf(1L, listOf("77"), listOf("77")), Sdk.onIncoming {
            listOf(Ab.store.stateManager.activeProject.idKey, Ab.query("select experimentId from abTestExperiments"),
                Ab.query("select experimentId from abTestExperimentsState"))
        })

        Ab.waitLog("the remote configuration has been received")
        // Rows come back in insert order: project 5 keeps version 0, and project 1's record takes
        // version 3 from the fetch.
        assertEquals(listOf("5 0", "1 3"), Ab.col("select projectId||' '||version from abTestProject order by _id"))
        // Exactly one experiments request is expected over the whole run.
        assertEquals(1, Ab.stub!!.lines.count { "POST /v2/remoteconfig/experiments?appId=abOffer -> 200" in it })
        val user = Sdk.onIncoming { Ab.store.stateManager.activeUser.idKey }
        assertEquals(listOf("101", "102"), Ab.col("select experimentId from abTestExperiments order by experimentId"))
        assertEquals(listOf("101 $user 1", "102 $user 1"),
            Ab.col("select experimentId||' '||userId||' '||runAbility from abTestExperimentsState order by experimentId"))
    }
}
