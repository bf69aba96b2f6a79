/*
 * Operations for getting, setting, loading and clearing an experiment marker. AbTestStateManager
 * implements them over stored experiment state rows.
 */
package abtest

import app.analytics.ExperimentMarker
import com.eltenix.analytics.internal.domain.User

interface AbTestStateHolder {
    fun getState(): ExperimentMarker?

    fun setState(marker: ExperimentMarker?)

    fun loadState(): ExperimentMarker?
    fun clearState()
    fun hasState(): Boolean
    fun reset()
    fun hasStateFor(user: User): Boolean
}
