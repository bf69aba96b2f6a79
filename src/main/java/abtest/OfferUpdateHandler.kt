/*
 * Hands the received offers, together with the suitable experiments, to an OfferCallback that runs
 * on the incoming queue rather than on the caller's thread.
 */
package abtest

import app.abtest.ABTestController
import app.abtest.OfferCallback
import app.analytics.SuitableExperiments
import app.config.Offer
import com.eltenix.analytics.internal.queue.QueueManager

class OfferUpdateHandler(private val abTest: ABTestController) : (List<Offer>, SuitableExperiments) -> Unit {
    override fun invoke(offers: List<Offer>, experiments: SuitableExperiments) {
        QueueManager.runIncoming(OfferCallback(offers, abTest, experiments))
    }
}
