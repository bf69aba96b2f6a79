/*
 * On a level change, calls sendInitRequest, then handleEvent, on the caller's thread.
 */
package abtest

import app.abtest.ABTestController

class LevelChangedHandler(private val abTest: ABTestController) : () -> Unit {
    override fun invoke() {
        abTest.sendInitRequest()
        abTest.handleEvent()
    }
}
