/*
 * Turns the activity callbacks of the whole application into foreground and background signals for
 * the registered ActivityCallbacks listeners. The constructor registers the instance with the
 * Application, so the context's applicationContext must be an Application. onActivityStarted and
 * onActivityStopped share a started-activity counter and a configuration-change flag, and the
 * other callbacks do nothing.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.abtest.ActivityCallbacks
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Counts started activities: the first start calls every listener's startActivity, the last stop
 * their stopActivity. A stop and start around a configuration change call neither.
 */
class LifeCycle(context: Context) : Application.ActivityLifecycleCallbacks {
    /**
     * A copy-on-write list lets a listener be added while forEach is running, because each pass
     * iterates over a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<ActivityCallbacks>()
    private var startedActivities = 0
    private var isChangingConfigurations = false

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun addLifeCycleListener(listener: ActivityCallbacks) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1 && !isChangingConfigurations) {
            listeners.forEach { it.startActivity() }
        }
        // The flag is cleared after the check, so only the first start after a
        // configuration-change stop is skipped.
        isChangingConfigurations = false
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the counter at zero or above when a stop arrives without a matching
        // start, such as for an activity started before registration.
        if (startedActivities > 0) startedActivities--
        isChangingConfigurations = activity.isChangingConfigurations
        if (startedActivities == 0 && !isChangingConfigurations) {
            listeners.forEach { it.stopActivity() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
