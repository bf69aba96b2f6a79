/*
 * When the people card changes, calls sendInitRequest, then handleEvent, on the caller's thread.
 */
package abtest

import app.abtest.ABTestController

class PeopleCardChangedHandler(private val abTest: ABTestController) : () -> Unit {
    override fun invoke() {
        abTest.sendInitRequest()
        abTest.handleEvent()
    }
}
