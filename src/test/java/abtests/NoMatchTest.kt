/*
 * Starts at level 1, which fails the fetched experiment's condition, and checks that nothing is
 * offered. Setting level 3 afterwards makes the experiment suitable and completes it with one
 * offer.
 */
package abtests

import com.eltenix.analytics.internal.core.Core
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class NoMatchTest {
    @After fun end() { Ab.stop() }

    @Test
    fun failingConditionDrawsNoOfferUntilTheLevelMeetsIt() {
        Ab.start(level = 1)
        Ab.waitLog("the remote configuration has been received")
        // An empty task on the incoming queue returns only after the work queued before it has
        // run.
        Sdk.onIncoming { }
        assertEquals(emptyList<String>(), Ab.calls)
        assertEquals(0, Ab.offers())

        Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!!.setCurrentLevel(3) }
        Ab.waitFor("completed")
        assertEquals(listOf("suitable", "completed"), Ab.calls)
        assertEquals(1, Ab.offers())
    }
}
