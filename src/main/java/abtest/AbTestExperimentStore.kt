/*
 * Operations for applying an audience state and for reading, setting, removing, matching and
 * clearing lists of experiment ids.
 */
package abtest

import app.analytics.AudienceState
import com.eltenix.analytics.internal.domain.EventObject

interface AbTestExperimentStore {

    fun setConfig(audienceState: AudienceState)
    fun getSuitableExperiments(): List<Long>

    fun clearExperiments()

    fun getMatchingExperiments(eventObject: EventObject?): List<Long>

    fun setSuitableExperiments(eids: List<Long>)

    fun removeSuitableExperiments(eids: List<Long>)

    fun reset()
}
