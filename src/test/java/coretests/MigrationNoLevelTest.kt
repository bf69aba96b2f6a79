/*
 * Legacy preferences without a level migrate only the device uuid, into both uuid tables. The user
 * gets no user id, tutorial, card and payment data are not copied, the legacy disable is not
 * applied, and the project is not marked migrated.
 */
package coretests

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationNoLevelTest {
    @After fun end() { Rig.stop() }

    @Test
    fun withoutLevelOnlyUuidMigrates() {
        Rig.legacy("""{"deviceId":"legacy-uuid","userId":"old","trackingAvailable":false,
            "tutorCompletedSteps":[2],"userCard":{"age":30},"transactionIds":["t1"]}""")
        Rig.start()
        assertEquals("legacy-uuid", Rig.one("select uuid from elteNixUuid"))
        assertEquals("legacy-uuid", Rig.one("select uuid from deviceIdentifiers"))
        assertEquals(listOf(listOf(null)), Rig.rows("select userId from users"))
        for (t in listOf("tutorialMarkEntry", "peopleCards", "paymentMarks"))
            assertEquals(t, "0", Rig.one("select count(*) from $t"))
        assertEquals(listOf("0", "1"), Rig.rows("select isMigrated, trackingAvailable from projects").single())
    }
}
