/*
 * Runs the default A/B start to completion and checks that one offer was requested for the matched
 * experiment 101 and that its group B was accepted. It also checks that the remote config map
 * keeps typed values, with speed as an Int.
 */
package abtests

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class OfferTest {
    @After fun end() { Ab.stop() }

    @Test
    fun matchedExperimentIsOfferedAndItsGroupAppliedTyped() {
        Ab.start()
        Ab.waitFor("completed")
        assertEquals(listOf("suitable", "completed"), Ab.calls)
        assertEquals(1, Ab.offers())
        // what was posted as suitableExperiments; 102 (level >= 5) stays out
        assertEquals(listOf(101L), Sdk.onIncoming { Ab.manager.getSuitableExperiments() })
        // The log line names the accepted experiment and the group drawn for it.
        assertTrue(Ab.log("Offer accept experiment id:[101] group:[B]"))
        val config = Sdk.onIncoming { Ab.manager.config }
        assertEquals(mapOf("speed" to 5, "color" to "blue"), config)
        assertTrue(config["speed"] is Int)
        assertTrue(Ab.log("Remote config: {speed=5, color=blue}"))
    }
}
