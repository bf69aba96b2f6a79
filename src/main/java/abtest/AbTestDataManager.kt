/*
 * Keeps the locally stored A/B test data for the active project and user in step with what the
 * remote side sends. One repository holds a config row per project (version and user properties),
 * one holds experiment records tagged with a projectId, and one holds per-user state rows that
 * link a user to an experiment with a runAbility flag. Each method reads the active project or
 * user from stateManager when it is called, loads all rows of a repository, filters them in
 * memory, then inserts, updates by "_id" or deletes. syncRemoteExperiments adds state rows only
 * for the user active at that moment, so createMissingUserExperiments fills the gaps for whichever
 * user is active later.
 */
package abtest

import app.analytics.AbTestsProject
import app.analytics.ExperimentRecord
import model.ExperimentState
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import config.ConfigProperties
import config.RemoteConfig
import database.ColumnDefinition
import database.StringType
import database.BooleanColumnType
import database.InvolvementType
import database.DeleteMode
import database.EventParamValue

/**
 * abTestRepository stores AbTestsProject rows, abTestExperimentsStorage stores ExperimentRecord
 * rows and abTestExperimentsStateStorage stores ExperimentState rows, judging by the casts applied
 * to what each returns.
 */
class AbTestDataManager(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestRepository: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository
): AbTestDataSource {

    override fun updateConfigVersion() {
        // The elvis return leaves abTestManager.configVersion untouched when the active project
        // has no stored config, instead of setting it to null.
        abTestManager.configVersion = findProjectConfig()?.version ?: return
    }

    override fun getConfigVersion(): Long? {
        return findProjectConfig()?.version
    }

    override fun getConfigProperties(): ConfigProperties? {
        return findProjectConfig()?.userProperties
    }

    /**
     * Upserts the config: it inserts a new row when the active project has none, otherwise it
     * changes the loaded row in place and writes it back matched on its "_id". The experiments in
     * remoteConfig are only logged here; storing them is left to syncRemoteExperiments.
     */
    override fun saveRemoteConfig(remoteConfig: RemoteConfig) {
        val project = stateManager.activeProject
        val obtainedConfig = findProjectConfig()
        if (obtainedConfig == null) {
            // Setting projectId to the active project's idKey is what lets findProjectConfig find
            // this row later.
            abTestRepository.insert(
                AbTestsProject(
                    projectId = project.idKey,
                    version = remoteConfig.version,
                    userProperties = remoteConfig.userProperties,
                )
            )
        }  else {
            obtainedConfig.userProperties = remoteConfig.userProperties
            obtainedConfig.version = remoteConfig.version
            abTestRepository.update(
                listOf(EventParam("_id", EventParamValue.LongValue(obtainedConfig.idKey))),
                obtainedConfig
            )
        }

        // Runs after both branches, so abTestManager's version always matches the version just
        // stored.
        abTestManager.configVersion = remoteConfig.version

        val experiments = remoteConfig.experiments
        val logList = StringBuffer()

        for (ex in experiments) {
            logList.append("\t\t [" +
                    "experimentId: ${ex.experimentId}\n" +
                    "\t\t updateDate: ${ex.updateDate}\n" +
                    "\t\t creationDate: ${ex.creationDate}\n" +
                    "\t\t completionDate: ${ex.completionDate}\n" +
                    "\t\t conditions:"
            )
            val conditions = ex.conditions
            for (c in conditions) {
                // Each condition line shows the last element of searchPath, or nothing when the
                // path is empty, followed by the comparison key and value.
                logList.append("\n\t\t\t[" +
                        "eventCode: ${c.eventCode}\n" +
                        "\t\t\tcondition: ${c.searchPath.lastOrNull() ?: ""} ${c.comparison.key} ${c.comparison.value}" +
                        "]"
                )
            }
            logList.append("]\n")
        }

        Logger.debug(
            "[A/B-Test Module] For user " +
                    "[${stateManager.activeUser.userId}] " +
                    "the remote configuration has been received:\n" +
                    "\tcurrent config version: ${remoteConfig.version}\n" +
                    "\texpriments:\n$logList"
        )
    }

    /**
     * notProjectExperimentIds starts with every local id, and each remote id is crossed off, so
     * whatever is left is no longer on the remote side. Example: local ids {1,2,3} and remote ids
     * {2,4}. Id 4 is inserted together with a state row for the active user, id 2 is compared and
     * possibly updated, and ids 1 and 3 are deleted along with their state rows for every user.
     */
    override fun syncRemoteExperiments(remoteExperiments: List<ExperimentRecord>) {
        val project = stateManager.activeProject
        val activeUser = stateManager.activeUser
        val projectExperiments = getProjectExperiments()
        val notProjectExperimentIds = projectExperiments
            .map { it.experimentId }
            .toMutableList()
        for (remoteExp in remoteExperiments) {
            // remove drops only the first matching occurrence of the id.
            notProjectExperimentIds.remove(remoteExp.experimentId)
            val exp = projectExperiments.firstOrNull { it.experimentId == remoteExp.experimentId }
            if (exp == null) {
                // The projectId is stamped before insertion so that getProjectExperiments returns
                // the new record. The state row is created for the active user only, with
                // runAbility true.
                remoteExp.projectId = project.idKey
                abTestExperimentsStorage.insert(remoteExp)
                abTestExperimentsStateStorage.insert(
                    ExperimentState(-1L, activeUser.idKey, remoteExp.experimentId, true, null)
                )
            } else {
                // Only a change of updateDate marks the experiment for re-enabling. A change of
                // completionDate alone is saved but leaves the user's runAbility unchanged.
                var needtoInvolve: Long? = null
                val isExperimentChanged = exp.completionDate != remoteExp.completionDate
                        || exp.updateDate != remoteExp.updateDate
                if (isExperimentChanged) {
                    if (exp.updateDate != remoteExp.updateDate) {
                        needtoInvolve = exp.experimentId
                    }
                    exp.completionDate = remoteExp.completionDate
                    exp.updateDate = remoteExp.updateDate
                    abTestExperimentsStorage.update(
                        listOf(EventParam("_id", EventParamValue.LongValue(exp.idKey))),
                        exp
                    )
                }

                if (needtoInvolve == null) continue
                // Reloads the active user's state rows. If that user has no row for this
                // experiment, nothing is re-enabled.
                val userExperimentState = getUserExperimentLinks()
                    .firstOrNull { it.experimentId == needtoInvolve } ?: continue
                // Setting runAbility back to true undoes an earlier unsetSuitableExperiments for
                // this experiment, because the experiment was updated.
                userExperimentState.runAbility = true
                abTestExperimentsStateStorage.update(
                    listOf(EventParam("_id", EventParamValue.LongValue(userExperimentState.id))),
                    userExperimentState
                )
            }
        }

        // delete local experiments that are missing from the remote list
        val notProjectExperirements = projectExperiments
            .filter { notProjectExperimentIds.contains(it.experimentId) }
        deleteExperiments(notProjectExperirements)

        // delete the state records of those experiments for all users
        val notUserExpirements = abTestExperimentsStateStorage
            .getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("experimentId", StringType),
                    ColumnDefinition("runAbility", BooleanColumnType),
                    ColumnDefinition("involvement", InvolvementType)
                )
            )
            .map { it as ExperimentState }
            .filter { notProjectExperimentIds.contains(it.experimentId) }
        deleteExperimentLinks(notUserExpirements)
    }

    /**
     * For each experiment of the active project that the active user has no state row for, inserts
     * a row with runAbility true. Existing rows are left as they are.
     */
    override fun createMissingUserExperiments() {
        val user = stateManager.activeUser
        val userExperiments = getUserExperimentLinks().map { it.experimentId }
        getProjectExperiments().map { it.experimentId }.forEach {
            if (!userExperiments.contains(it)) {
                abTestExperimentsStateStorage.insert(
                    ExperimentState(-1L, user.idKey, it, true, null)
                )
            }
        }
    }

    /**
     * Deletes experiments of the active project whose completionDate has passed, then deletes
     * their state rows for every user, not just the active one.
     */
    override fun removeExpiredExperiments() {
        val expired = getProjectExperiments()
            .filter {
                val endTime = it.completionDate
                // A completionDate of 0 means the experiment never expires. Example: with now =
                // 2000, completionDate 1000 is expired and 0 is kept.
                return@filter System.currentTimeMillis() > endTime && endTime != 0L
            }
        val expiredIds = expired.map { it.experimentId }

        deleteExperiments(expired)

        val obsoleteExpirementLinks = abTestExperimentsStateStorage
            .getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("experimentId", StringType),
                    ColumnDefinition("runAbility", BooleanColumnType),
                    ColumnDefinition("involvement", InvolvementType)
                )
            )
            .map { it as ExperimentState }
            .filter { expiredIds.contains(it.experimentId) }
        deleteExperimentLinks(obsoleteExpirementLinks)
    }

    /**
     * Persists runAbility false on the active user's rows for the requested ids. Requested ids
     * that have no row are skipped here.
     */
    override fun unsetSuitableExperiments(requestedExpIds: List<Long>) {
        val userExperimentLinks = getUserExperimentLinks()
        userExperimentLinks.filter { requestedExpIds.contains(it.experimentId) }
            .forEach {
                it.runAbility = false
                abTestExperimentsStateStorage.update(
                    listOf(EventParam("_id", EventParamValue.LongValue(it.id))),
                    it
                )
            }
        // Example: suitable [1,2,3] and requested [2,5] gives [1,3]. removeAll drops every
        // occurrence, and an id that is not present is ignored.
        val newSet = abTestManager.getSuitableExperiments().toMutableList()
        newSet.removeAll(requestedExpIds)
        abTestManager.setSuitableExperiments(newSet)
    }

    override fun removeUsersExperiments(userIds: List<Long>) {
        // The early return skips reading storage. Otherwise every state row of the listed users is
        // deleted, across all projects and experiments.
        if (userIds.isEmpty()) return
        val obsoleteEntries = abTestExperimentsStateStorage
            .getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("experimentId", StringType),
                    ColumnDefinition("runAbility", BooleanColumnType),
                    ColumnDefinition("involvement", InvolvementType)
                )
            )
            .map { it as ExperimentState }
            .filter { userIds.contains(it.userId) }
        deleteExperimentLinks(obsoleteEntries)
    }

    /**
     * Loads every config row and returns the first one whose projectId matches the active project,
     * or null when none does.
     */
    private fun findProjectConfig(): AbTestsProject? {
        val project = stateManager.activeProject
        val allRecords = abTestRepository.getAll(
            listOf(
                ColumnDefinition("_id", StringType),
                ColumnDefinition("projectId", StringType),
                ColumnDefinition("version", StringType),
                ColumnDefinition("userProperties", InvolvementType)
            )
        )
        return allRecords.firstOrNull { (it as AbTestsProject).projectId == project.idKey } as AbTestsProject?
    }

    private fun deleteExperiments(experiments: List<ExperimentRecord>) {
        // With an empty list no delete call is made. Otherwise there is one "_id" condition per
        // record, in the same order as the records.
        if (experiments.isEmpty()) return
        val conditions = experiments.map { EventParam("_id", EventParamValue.LongValue(it.idKey)) }
        abTestExperimentsStorage.delete(experiments, conditions, DeleteMode.JEST_ONE)
    }

    private fun deleteExperimentLinks(links: List<ExperimentState>) {
        if (links.isEmpty()) return
        val conditions = links.map { EventParam("_id", EventParamValue.LongValue(it.id)) }
        abTestExperimentsStateStorage.delete(links, conditions, DeleteMode.JEST_ONE)
    }

    /**
     * Reads with the column set from ExperimentRecord.factory and keeps only the active project's
     * records.
     */
    private fun getProjectExperiments(): List<ExperimentRecord> {
        val project = stateManager.activeProject
        return abTestExperimentsStorage.getAll(ExperimentRecord.factory.createColumns())
            .map { it as ExperimentRecord }
            .filter { it.projectId == project.idKey }
    }

    /**
     * Returns only the state rows whose userId matches the active user's idKey.
     */
    private fun getUserExperimentLinks(): List<ExperimentState> {
        val user = stateManager.activeUser
        return abTestExperimentsStateStorage
            .getAll(
                listOf(
                    ColumnDefinition("_id", StringType),
                    ColumnDefinition("userId", StringType),
                    ColumnDefinition("experimentId", StringType),
                    ColumnDefinition("runAbility", BooleanColumnType),
                    ColumnDefinition("involvement", InvolvementType)
                )
            )
            .map { it as ExperimentState }
            .filter { it.userId == user.idKey }
    }
}
