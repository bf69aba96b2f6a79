/*
 * Removes the stored experiments of each user whose id is passed in.
 */
package abtest

import app.abtest.ABTestController

class UsersIdsForDeleteHandler(private val abTest: ABTestController) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        abTest.remoteConfigService.removeUsersExperiments(ids)
    }
}
