/*
 * Holds the experiment marker for the active user, cached in memory and backed by the marker field
 * of that user's ExperimentState rows. A user's "active" state is their first row with a non-null
 * marker. setState changes only the cache, while loadState fills the cache from storage and
 * clearState empties both the cache and that stored marker. hasState and hasStateFor always query
 * storage and ignore the cache.
 */
package abtest

import app.analytics.ExperimentMarker
import model.ExperimentState
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import database.ColumnDefinition
import database.StringType
import database.BooleanColumnType
import database.InvolvementType
import database.EventParamValue

class AbTestStateManager(
    private val stateManager: IStateManager,
    private val abTestExperimentsStateStorage: IRepository
): AbTestStateHolder {

    /**
     * In-memory cache of the marker. Null means either not loaded yet or no marker exists.
     */
    private var state: ExperimentMarker? = null

    override fun getState() = state

    override fun setState(marker: ExperimentMarker?) {
        state = marker
    }

    /**
     * Storage is read only while the cache is null. Once a marker is cached, later loads return it
     * without seeing newer stored values until the cache is cleared or set.
     */
    override fun loadState(): ExperimentMarker? {
        if (state == null) {
            state = findActiveState()?.marker
        }
        return state
    }

    /**
     * Clears the cache first, then nulls the marker of the first marked row and writes that row
     * back by "_id".
     */
    override fun clearState() {
        state = null
        findActiveState()?.let {
            it.marker = null
            abTestExperimentsStateStorage.update(
                listOf(EventParam("_id", EventParamValue.LongValue(it.id))),
                it
            )
        }
    }

    /**
     * Checks storage, so it can return true while getState still returns null before loadState
     * runs.
     */
    override fun hasState(): Boolean {
        return findActiveState() != null
    }

    /**
     * Leaves both the cache and storage untouched.
     */
    override fun reset() {
        // Noop
    }

    override fun hasStateFor(user: User): Boolean {
        return findUserStates(user).firstOrNull { it.marker != null } != null
    }

    private fun findActiveState(): ExperimentState? {
        return findUserStates(stateManager.activeUser).firstOrNull { it.marker != null }
    }

    /**
     * Loads every state row and filters by the user's idKey in memory.
     */
    private fun findUserStates(user: User): List<ExperimentState> {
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
