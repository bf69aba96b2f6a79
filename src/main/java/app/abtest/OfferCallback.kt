/*
 * Resolves the backend's answer to a pending match and is invoked as a plain function. An empty
 * list is a refusal: the timer is cancelled, the experiments are unset in remote config and the
 * controller resets. Otherwise the first offer is accepted only while the secondary timer still
 * runs; it then becomes the involved experiment and goes through validateExperiment.
 */
package app.abtest

import app.analytics.ExperimentMarker
import app.analytics.SuitableExperiments
import app.config.Offer
import com.eltenix.analytics.internal.logger.Logger

class OfferCallback(
    val offers: List<Offer>,
    val controller: ABTestController,
    val experiment: SuitableExperiments
) : () -> Unit {
    override fun invoke() {
        if(offers.isEmpty()) {
            controller.listener?.let {
                val error = Exception("[A/B-Test Module] The Server refused to conduct the experiment")
                it.onCompleted(error)
            }
            controller.taskService.secondaryTimer.cancel()
            controller.remoteConfigService.unsetSuitableExperiments(experiment.suitableExperiments)
            controller.reset()
            Logger.info("[A/B-Test Module] Suitable experiments [${experiment.suitableExperiments}] marked as refused")
        } else {
            if (controller.taskService.secondaryTimer.isRunning()) {
                // Only the first offer is used; any others are ignored.
                offers.firstOrNull()?.let {
                    val marker = ExperimentMarker(it.id, it.group)
                    Logger.info("[A/B-Test Module] Offer accept experiment id:[${it.id}] group:[${it.group}]")
                    controller.involvedExperimentsService.setState(marker)
                    controller.validateExperiment(marker)
                }
            } else {
                // A late offer in background reports nothing, since stopActivity has already
                // cancelled the timer and cleared the match.
                if (controller.inForeground) {
                    controller.listener?.let {
                        val error =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${controller.taskService.secondaryTimer.timeout} seconds")
                        it.onCompleted(error)
                    }
                    controller.suitableExperimentsService.removeSuitableExperiments(experiment.suitableExperiments)
                    Logger.warning("[A/B-Test Module] Suitable experiments [${experiment.suitableExperiments}] marked as refused")
                    controller.reset()
                }
            }
        }
    }
}
