package app.abtest

import com.eltenix.analytics.internal.lifecycle.LifeCycle

class AbTestProxy : AbTestProxyBase {
    var abTest: ABTestController? = null

    override fun attach(abTest: ABTestController, lifeCycle: LifeCycle) {
        this.abTest = abTest
        // The controller gets the app's foreground and background changes
        lifeCycle.addLifeCycleListener(abTest)
    }
}
