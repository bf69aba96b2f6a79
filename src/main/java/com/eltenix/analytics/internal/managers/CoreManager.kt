/*
 * Reads and writes Project and User rows through two IRepository instances, and StateManager uses
 * it to choose and store the active user. Each lookup loads every row and filters it in memory.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.EventParamValue

/**
 * The project row of one application key and its users.
 */
class CoreManager(key: String, private val projectStorage: IRepository, private val userStorage: IRepository) {
    // The stored project of this key, else a new one, inserted so it has its id.
    val project: Project = projectStorage.getAll(Project.columnsTypes).map { it as Project }
        .firstOrNull { it.applicationKey == key }
        ?: Project(applicationKey = key).also { projectStorage.insert(it) }

    /**
     * Reads storage on every call, so a user inserted by createUser shows up in the next call.
     */
    fun users(projectId: Long): List<User> =
        userStorage.getAll(User.columnsTypes).map { it as User }.filter { it.projectId == projectId }

    fun createUser(projectId: Long, userId: String?): User {
        val user = User(projectId = projectId, userId = userId)
        // After the insert, the user carries the idKey that saveUser later matches by _id.
        userStorage.insert(user)
        return user
    }

    fun saveUser(user: User) {
        // The row is matched by _id, so the user must already have been inserted.
        userStorage.update(listOf(EventParam("_id", EventParamValue.LongValue(user.idKey))), user)
    }

    fun saveActiveUser(project: Project, user: User) {
        // The change is made in place first, so the caller's project object already shows the new
        // active user.
        project.activeUserId = user.idKey
        // The project row is matched by applicationKey, not by _id.
        projectStorage.update(
            listOf(EventParam("applicationKey", EventParamValue.StringValue(project.applicationKey))),
            project
        )
    }
}
