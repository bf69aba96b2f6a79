/*
 * Declares session start, stop, status checks, session id and background time.
 */
package com.eltenix.analytics.internal.services

interface IActivityService {
    fun isActive(): Boolean
    fun startActivity(): Boolean
    fun isValidSession(): Boolean
    fun stopActivity(): Long?
    fun getSessionId(): Long?
    fun updateLastBackgroundTime()
}
