/*
 * Keeps the active user's state in step with storage and tells registered listeners when that
 * state changes. Most calls read or change `stateManager.activeUser`. Level and
 * resource-aggregation changes are written back through `userRepository`, matched on `_id`.
 * Tutorial steps are stored as separate rows in `tutorialRepository`. The current location and the
 * `needRequest` flag live only in this object's memory.
 */
package com.eltenix.analytics.internal.services

import app.report.UserStepModel
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.ColumnDefinition
import database.DeleteMode
import database.EventParamValue
import database.IntColumnType
import database.StringType
import progression.ProgressionEvent

internal class UserService(private val stateManager: IStateManager,
                           private val userRepository: IRepository,
                           private val tutorialRepository: IRepository): IUserService {
    /**
     * Each callback is optional; while it is null, the matching change happens without notifying
     * anyone.
     */
    override var levelIsChanged: (() -> Unit)? = null
    override var userIsChanged: ((User) -> Unit)? = null
    override var usersIdsForDelete: ((List<Long>) -> Unit)? = null
    /**
     * Starts false, and `turnOnIdsRequest` is the only place that sets it; nothing here sets it
     * back to false.
     */
    private var needRequest = false
    private var location: ProgressionEvent? = null

    override fun activateUser(userId: String){
        // Captured before activation, because `stateManager.activeUser` points to the new user
        // afterwards.
        val oldUser = stateManager.activeUser
        stateManager.activateUser(userId)
        // Users are compared by `idKey`, so re-activating the current user fires nothing; the
        // listener receives the previous user, not the new one.
        if (oldUser.idKey != stateManager.activeUser.idKey) {
            userIsChanged?.invoke(oldUser)
        }
    }

    override fun replaceUserId(user: User, userId: String){
        stateManager.replaceUserId(user, userId)
    }

    override fun getActiveUserId(): String? {
        return stateManager.activeUser.userId
    }

    override fun isDefaultUser(): Boolean{
        return stateManager.activeUser.isDefaultUser()
    }

    override fun alwaysNeedRequest(): Boolean {
        return needRequest
    }

    override fun turnOnIdsRequest() {
        needRequest = true
    }

    override fun hasBackendIds(): Boolean {
        return stateManager.activeDeviceIdentifiers.run {
            // Both the id and its timestamp must be present; an id without a timestamp counts as
            // missing.
            eltenixId != null && eltenixIdTimestamp != null
        }
    }

    override fun removeInactiveUsersData(users: List<User>) {
        // One `_id` condition is built per user, and the ids are collected in the same order.
        val params = mutableListOf<EventParam>()
        val ids = mutableListOf<Long>()
        for (user in users) {
            ids.add(user.idKey)
            params.add(EventParam("_id", EventParamValue.LongValue(user.idKey)))
        }

        // The repository is skipped for an empty list, but `usersIdsForDelete` is still invoked,
        // with an empty list.
        if (params.isNotEmpty()) {
            userRepository.delete(users, params, DeleteMode.JEST_ONE)
        }
        usersIdsForDelete?.invoke(ids)
    }

    override fun resourceAggregation(isActive: Boolean) {
        val user = stateManager.activeUser
        // The in-memory user is changed first and then saved; the update matches the row by its
        // `_id`.
        user.resourceAggregationEnable = isActive
        userRepository.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
        Logger.debug("Resource aggregation is ${if (isActive) "Enable" else "Disable"}")
    }

    override fun setUserLevel(currentLevel: Int) {
        val user = stateManager.activeUser
        user.level = currentLevel
        userRepository.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
        // Fires after every save, even when the new level equals the old one.
        levelIsChanged?.invoke()
    }

    override fun getUserLevel(): Int {
        return stateManager.activeUser.level
    }

    override fun activateLocation(location: ProgressionEvent) {
        Logger.info("Activated ProgressionEvent: [${location.name}]")
        this.location = location
    }

    override fun getLocation(): ProgressionEvent? {
        return location
    }

    override fun clearLocation(writeLog: Boolean) {
        val loc = location
        // `writeLog` controls only the warning; the location is cleared either way.
        if (loc != null && writeLog) {
            Logger.warning("The location: ${loc.name} has been canceled")
        }
        location = null
    }

    override fun isTutorialStepMarked(step: Int): Boolean {
        val activeUser = stateManager.activeUser
        // -1L fills the row-id slot; the loop below compares only `userId` and `step`.
        val stepModel = UserStepModel(-1L, activeUser.idKey, step)
        val columnDefinitions = listOf(
            ColumnDefinition("_id", StringType),
            ColumnDefinition("userId", StringType),
            ColumnDefinition("step", IntColumnType)
        )
        // Loads the tutorial rows of every user and filters them in memory, so the cost grows with
        // the whole table; the cast expects every returned model to be a `UserStepModel`.
        val allUserStep = tutorialRepository.getAll(columnDefinitions)
        for (dbModel in allUserStep) {
            val userStepModel = dbModel as UserStepModel
            if ((userStepModel.userId == stepModel.userId) &&
                (userStepModel.step == stepModel.step)
            ) {
                return true
            }
        }
        return false
    }

    override fun markTutorialStep(step: Int) {
        // This check keeps a step from being stored twice for the same user.
        if (isTutorialStepMarked(step)) {
            return
        }
        val activeUser = stateManager.activeUser
        val stepModel = UserStepModel(-1, activeUser.idKey, step)
        tutorialRepository.insert(stepModel)
        Logger.info("The tutorial step [$step] is saved")
    }

    override fun getInactiveUsers(): List<User> {
        return stateManager.inactiveUsers
    }

    override fun getAllUsers(): List<User> {
        return stateManager.allUsers
    }

    override fun changeCurBalanceSentMark(flag: Boolean) {
        // Changes only the in-memory user; unlike `setUserLevel`, nothing is written to
        // `userRepository`.
        stateManager.activeUser.balanceIsSent = flag
    }

    override fun isBalanceSentForActiveUser(): Boolean {
        return stateManager.activeUser.balanceIsSent
    }

}
