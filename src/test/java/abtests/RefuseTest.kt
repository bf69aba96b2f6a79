/*
 * Uses the abRefuse setup, where the offer list comes back empty. The listener gets suitable then
 * refused with the server-refused error, experiment 301 is stored with runAbility 0, and report
 * sending stays enabled. Raising the level to 4 afterwards brings no new listener call and no
 * second offer.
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
class RefuseTest {
    @After fun end() { Ab.stop() }

    @Test
    fun emptyOfferListRefusesTheExperimentForGood() {
        Ab.start("abRefuse")
        Ab.waitFor("refused")
        assertEquals(listOf("suitable", "refused"), Ab.calls)
        assertEquals("[A/B-Test Module] The Server refused to conduct the experiment", Ab.error?.message)
        assertEquals(listOf("0"), Ab.col("select runAbility from abTestExperimentsState where experimentId=301"))
        assertTrue(Ab.log("Suitable experiments [[301]] marked as refused"))
        assertTrue(Sdk.onIncoming { Ab.abTest.eventController.isReportSendingEnable() })

        Sdk.onIncoming { Core.analyticsProxy.analyticsLogic!!.setCurrentLevel(4) }
        Sdk.onIncoming { }
        assertEquals(listOf("suitable", "refused"), Ab.calls)
        assertEquals(1, Ab.offers())
    }
}
