/*
 * Declares the user service. It covers activating and renaming users, the user level, location and
 * tutorial steps, listing users and removing inactive users' data, resource aggregation, backend
 * id requests and the balance-sent mark. Callbacks report level changes, user changes and user ids
 * to delete.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import progression.ProgressionEvent

interface IUserService {
    var levelIsChanged: (() -> Unit)?
    var userIsChanged: ((User) -> Unit)?
    var usersIdsForDelete: ((List<Long>) -> Unit)?
    fun activateUser(userId: String)
    fun replaceUserId(user: User, userId: String)
    fun getActiveUserId(): String?
    fun isDefaultUser(): Boolean
    fun alwaysNeedRequest(): Boolean
    fun turnOnIdsRequest()
    fun hasBackendIds(): Boolean
    fun removeInactiveUsersData(users: List<User>)
    fun resourceAggregation(isActive: Boolean)
    fun setUserLevel(currentLevel: Int)
    fun getUserLevel(): Int
    fun activateLocation(location: ProgressionEvent)
    fun getLocation(): ProgressionEvent?
    fun clearLocation(writeLog: Boolean)
    fun isTutorialStepMarked(step: Int): Boolean
    fun markTutorialStep(step: Int)
    fun getInactiveUsers(): List<User>
    fun getAllUsers(): List<User>
    fun changeCurBalanceSentMark(flag: Boolean)
    fun isBalanceSentForActiveUser(): Boolean
}
