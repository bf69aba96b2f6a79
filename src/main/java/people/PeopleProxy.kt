/*
 * Holds the people logic, or null while none is set.
 */
package people

class PeopleProxy {
    var peopleLogic: PeopleLogic? = null
}
