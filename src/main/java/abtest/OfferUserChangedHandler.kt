package abtest

import app.abtest.ABTestController
import app.analytics.SuitableExperiments
import com.eltenix.analytics.internal.queue.QueueManager

class OfferUserChangedHandler(private val abTest: ABTestController) : (SuitableExperiments) -> Unit {
    override fun invoke(experiments: SuitableExperiments) {
        // The offer's user is no longer active, so the offer is not applied
        QueueManager.runIncoming {
            abTest.taskService.secondaryTimer.cancel()
            abTest.listener?.onCompleted()
            abTest.suitableExperimentsService.removeSuitableExperiments(experiments.suitableExperiments)
            abTest.reset()
        }
    }
}
