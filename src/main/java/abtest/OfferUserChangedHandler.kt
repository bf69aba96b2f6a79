package abtest

import app.abtest.ABTestController
import app.analytics.SuitableExperiments

class OfferUserChangedHandler(private val abTest: ABTestController) : (SuitableExperiments) -> Unit {
    // The offer's user is no longer active, so the offer is dropped as one that never came back
    override fun invoke(experiments: SuitableExperiments) = OfferNoConnectionHandler(abTest)(experiments)
}
