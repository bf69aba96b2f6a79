package abtests

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class LateOfferTest {
    @After fun end() { Ab.stop() }

    @Test
    fun offerAfterTheOfferWindowIsRefusedAsLate() {
        // holds the network queue, so the offer is asked for only after the 10 s window; abLate's
        // alive period is long, so no event matches the experiment again meanwhile
        val gate = CountDownLatch(1)
        Ab.whenSuitable = { QueueManager.runNetwork { gate.await(30, TimeUnit.SECONDS) } }
        Ab.start("abLate")
        Ab.waitFor("suitable")
        Sdk.waitUntil("offer window over", 20) { !Ab.abTest.taskService.secondaryTimer.isRunning() }
        gate.countDown()
        Ab.waitFor("refused")
        assertEquals(listOf("suitable", "refused"), Ab.calls)
        assertEquals("[A/B-Test Module] Offer from eltenix not received within the allotted 10.0 seconds", Ab.error?.message)
        assertEquals(1, Ab.offers())
    }
}
