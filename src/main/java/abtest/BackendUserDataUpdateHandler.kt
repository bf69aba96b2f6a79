/*
 * On the incoming queue, passes the backend's user data to the controller's sendInitRequest, then
 * calls handleEvent.
 */
package abtest

import app.abtest.ABTestController
import app.config.InitResponse
import com.eltenix.analytics.internal.queue.QueueManager

class BackendUserDataUpdateHandler(private val abTest: ABTestController) : (InitResponse) -> Unit {
    override fun invoke(initResponse: InitResponse) {
        QueueManager.runIncoming {
            abTest.sendInitRequest(initResponse)
            abTest.handleEvent()
        }
    }
}
