package abtest

import app.abtest.ABTestController
import com.eltenix.analytics.internal.domain.User

class UserChangedHandler(private val abTest: ABTestController) : (User) -> Unit {
    // previousUser is the user being left
    override fun invoke(previousUser: User) {
        if (abTest.taskService.secondaryTimer.isRunning() || abTest.involvedExperimentsService.hasStateFor(previousUser)) {
            abTest.taskService.secondaryTimer.cancel()
            abTest.userConfigService.clearConfig()
        }
        // Only the cache is dropped: clearState would clear the new user's stored marker
        abTest.involvedExperimentsService.setState(null)
        abTest.remoteConfigService.createMissingUserExperiments()
        abTest.suitableExperimentsService.reset()
        abTest.sendInitRequest()
        val marker = abTest.involvedExperimentsService.loadState()
        if (marker != null) {
            abTest.acceptExperiment(marker)
        } else {
            abTest.subscribeEvents()
        }
    }
}
