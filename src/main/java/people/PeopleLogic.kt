/*
 * Exposes the factory's people service, read once at construction.
 */
package people

import com.eltenix.analytics.internal.core.IServicesFactory

class PeopleLogic(servicesFactory: IServicesFactory) {
    val peopleService = servicesFactory.peopleService
}
