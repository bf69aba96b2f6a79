/*
 * Checks whether an ExperimentMarker applies, and clears its configuration.
 */
package abtest

import app.analytics.ExperimentMarker

interface AbTestFilter {
    fun isApplicable(marker: ExperimentMarker): Boolean
    fun clearConfig()
}
