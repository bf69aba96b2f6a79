package abtest

import app.abtest.ABTestController
import app.analytics.SuitableExperiments
import com.eltenix.analytics.internal.queue.QueueManager

class OfferNoConnectionHandler(private val abTest: ABTestController) : (SuitableExperiments) -> Unit {
    override fun invoke(experiments: SuitableExperiments) {
        // No offer came back: the experiments are dropped for now, not marked as refused
        QueueManager.runIncoming {
            abTest.taskService.secondaryTimer.cancel()
            abTest.listener?.onCompleted(Exception("[A/B-Test Module] Offer from eltenix not received"))
            abTest.suitableExperimentsService.removeSuitableExperiments(experiments.suitableExperiments)
            abTest.reset()
        }
    }
}
