/*
 * Holds the messaging logic, or null while none is set.
 */
package messaging

class MessagingProxy {
    var messagingLogic: MessagingLogic? = null
}
