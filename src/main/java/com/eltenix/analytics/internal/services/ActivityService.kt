/*
 * Tracks whether the app is in the foreground and splits usage into sessions from timestamps kept
 * on the active user. startActivity asks isNewSession, which stamps the foreground time and
 * compares the gap since the last background time with the project's session timeout. stopActivity
 * and updateLastBackgroundTime stamp the background time and persist the user by its id key. The
 * started flag gates all three, so a start must come before a stop or a background update takes
 * effect.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.EventParamValue
import kotlin.math.floor

class ActivityService(private val stateManager: IStateManager, private val userRepository: IRepository) : IActivityService {

    /**
     * True between a successful startActivity and a completed stopActivity.
     */
    private var started = false

    override fun isActive(): Boolean = started

    override fun startActivity(): Boolean {
        if (isActive()) {
            Logger.debug("Activity has already started")
            return false
        }

        val user = stateManager.activeUser
        val now = System.currentTimeMillis()
        val newSession = isNewSession(now)
        // On a new session, the start time doubles as the session id.
        if (newSession) {
            user.sessionId = now
            user.lastBackgroundTime = now
            // The user row is matched by its _id key and written only on this branch.
            userRepository.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
        }
        started = true
        return newSession
    }

    /**
     * Calling this also overwrites lastForegroundTime with the current time.
     */
    override fun isValidSession(): Boolean = !isNewSession(System.currentTimeMillis())

    override fun stopActivity(): Long? {
        if (!isActive()) return null

        val user = stateManager.activeUser

        val lastForegroundTime = user.lastForegroundTime
        // Returns without clearing started, so the activity still counts as active.
        if (lastForegroundTime == null) {
            Logger.error("LastForegroundTime is lost!")
            return null
        }

        val now = System.currentTimeMillis()
        // Whole seconds in the foreground, rounded down: 10_000 to 12_500 ms gives 2.
        val diff = floor((now - lastForegroundTime).toDouble() / 1000).toLong()
        user.lastBackgroundTime = now
        userRepository.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
        started = false
        return diff
    }

    override fun getSessionId(): Long? = stateManager.activeUser.sessionId

    override fun updateLastBackgroundTime() {
        if (!isActive()) return

        val user = stateManager.activeUser
        user.lastBackgroundTime = System.currentTimeMillis()
        userRepository.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
    }

    // Stores the foreground time and tells whether the session timeout has passed since the last background time.
    private fun isNewSession(now: Long): Boolean {
        val project = stateManager.activeProject
        val user = stateManager.activeUser
        user.lastForegroundTime = now
        val lastBackgroundTime = user.lastBackgroundTime
        // With a 300_000 timeout, a background time of 1_000 and a now of 400_000, the gap is
        // 399_000, so a new session starts; no stored background time also means a new session.
        return lastBackgroundTime == null || now - lastBackgroundTime > project.configuration.sessionTimeout
    }
}
