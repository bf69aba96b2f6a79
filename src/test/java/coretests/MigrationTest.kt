/*
 * Migrates a full legacy preference record on first start and checks where each part lands. The
 * user with its level becomes the project's active user, tutorial steps and the people card with
 * gender mapped to Female are tied to that user, payment marks are tied to its project, and the
 * legacy uuid fills both uuid tables. Building a second StateManager over the same storage must
 * then leave every migrated table's row count unchanged.
 */
package coretests

import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.Migration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @After fun end() { Rig.stop() }

    /**
     * Row counts of the tables the migration fills, compared before and after the second
     * construction.
     */
    private fun migrated() = listOf("users", "tutorialMarkEntry", "peopleCards", "paymentMarks", "elteNixUuid")
        .map { Rig.one("select count(*) from $it") }

    @Test
    fun firstStartMigratesLegacyUserOnce() {
        Rig.legacy("""{"deviceId":"legacy-uuid","level":7,"userId":"old","trackingAvailable":true,
            "tutorCompletedSteps":[2,5],"userCard":{"gender":2,"age":30},"transactionIds":["t1","t2"]}""")
        Rig.start()
        val (uid, level, pid) = Rig.rows("select _id, level, projectId from users where userId='old'").single()
        assertEquals("7", level)
        assertEquals(listOf(uid, "1"), Rig.rows("select activeUserId, isMigrated from projects").single())
        assertEquals(listOf(listOf(uid, "2"), listOf(uid, "5")), Rig.rows("select userId, step from tutorialMarkEntry"))
        val card = Rig.rows("select userId, json from peopleCards").single()
        assertEquals(uid, card[0])
        assertTrue(card[1]!!, "\"gender\":\"Female\"" in card[1]!! && "\"age\":30" in card[1]!!)
        assertEquals(listOf(listOf(pid, "t1"), listOf(pid, "t2")), Rig.rows("select projectId, orderId from paymentMarks"))
        assertEquals("legacy-uuid", Rig.one("select uuid from elteNixUuid"))
        assertEquals("legacy-uuid", Rig.one("select uuid from deviceIdentifiers"))
        val before = migrated()

        // Builds a new StateManager with a Migration over a new CoreFactory on the incoming queue;
        // only the row counts afterwards are checked.
        Sdk.onIncoming {
            val f = CoreFactory(Rig.ctx)
            StateManager(DeviceManager(f.platform, f.identifiersStorage, f.elteNixUuidStorage, f.toolsStorage),
                CoreManager(Rig.KEY, f.projectStorage, f.userStorage), null, Migration(Rig.KEY, f, Rig.ctx))
        }
        assertEquals(before, migrated())
    }
}
