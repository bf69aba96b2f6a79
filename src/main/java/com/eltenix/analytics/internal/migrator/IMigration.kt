/*
 * Moves older stored data into a project; StateManager calls it first.
 */
package com.eltenix.analytics.internal.migrator

import com.eltenix.analytics.internal.domain.Project

interface IMigration {
    fun migrateData(activeProject: Project)
}
