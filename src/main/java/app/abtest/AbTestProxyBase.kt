/*
 * Attaches an A/B-test controller together with the lifecycle it should follow.
 */
package app.abtest

import com.eltenix.analytics.internal.lifecycle.LifeCycle

interface AbTestProxyBase {
    fun attach(abTest: ABTestController, lifeCycle: LifeCycle)
}
