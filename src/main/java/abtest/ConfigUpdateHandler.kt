package abtest

import app.abtest.ABTestController
import com.eltenix.analytics.internal.queue.QueueManager
import config.RemoteConfig

class ConfigUpdateHandler(private val abTest: ABTestController) : (RemoteConfig) -> Unit {
    override fun invoke(remoteConfig: RemoteConfig) {
        // Arrives on the network queue; the work runs on the incoming queue
        QueueManager.runIncoming {
            abTest.remoteConfigService.saveRemoteConfig(remoteConfig)
            // Saving does not store the experiments, so they are synced here
            abTest.remoteConfigService.syncRemoteExperiments(remoteConfig.experiments)
            abTest.remoteConfigService.removeExpiredExperiments()
            // Rebuilds the event masks and takes the new country
            abTest.sendInitRequest()
            abTest.handleEvent()
        }
    }
}
