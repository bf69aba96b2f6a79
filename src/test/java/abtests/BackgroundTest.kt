/*
 * Checks that sending the app to the background while an offer is pending ends the A/B flow as
 * refused and turns report sending back on. It also checks that an event buffered during the wait
 * is still reported once the offer is answered.
 */
package abtests

import android.app.Activity
import app.tracking.TrackingStatus
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @After fun end() { Ab.stop() }

    @Test
    fun backgroundInOfferWindowCompletesAndResumesReporting() {
        // holds the network queue, so the offer stays unanswered while the app goes to the background
        val gate = CountDownLatch(1)
        // Blocks the network queue from inside onSuitable until the gate opens or the wait times
        // out.
        Ab.whenSuitable = { QueueManager.runNetwork { gate.await(20, TimeUnit.SECONDS) } }
        Ab.start()
        Sdk.onIncoming { }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Ab.waitFor("suitable")
        // an event buffered while reporting is stopped
        assertFalse(Sdk.onIncoming {
            // Tracking status false is what the later report check looks for.
            Core.analyticsProxy.analyticsLogic!!.eventService.addEvent(TrackingStatus(false))
            Ab.abTest.eventController.isReportSendingEnable()
        })

        activity.pause().stop()
        // No ready and no completed: the wait ended with an error.
        assertEquals(listOf("suitable", "refused"), Ab.calls)
        assertTrue(Sdk.onIncoming { Ab.abTest.eventController.isReportSendingEnable() })
        gate.countDown()
        Sdk.waitUntil("offer answered", 10) { Ab.offers() == 1 }
        Sdk.waitUntil("buffered event reported", 10) { "\"trackingAllowed\":false" in Ab.stub!!.reports("abOffer").toString() }
        // Extra incoming-queue rounds give late callbacks a chance to run, so the check shows that
        // none arrive.
        repeat(2) { Sdk.onIncoming { } }
        assertEquals(listOf("suitable", "refused"), Ab.calls)
    }
}
