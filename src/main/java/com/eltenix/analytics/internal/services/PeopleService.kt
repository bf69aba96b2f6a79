/*
 * Finds the active user's people card by reading all stored cards and matching userId to the
 * active user's idKey. It returns the card's androidCard map, either whole or without the changed
 * keys.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository
import people.PeopleCard

/**
 * Reads the active user's people card.
 */
internal class PeopleService(
    private val stateManager: IStateManager,
    private val peopleCardStorage: IRepository,
) : IPeopleService {
    override var peopleCardIsChanged: (() -> Unit)? = null
    private var onClearedCard: (() -> Unit)? = null

    override fun setOnClearedCard(handler: () -> Unit) {
        onClearedCard = handler
    }

    /**
     * The card's parameters; without includeChanged only those already sent (not in changedKeys).
     */
    override fun getParameters(includeChanged: Boolean): Map<String, Any> {
        // Returns an empty map when the active user has no card.
        val card = getCard() ?: return emptyMap()
        // With includeChanged false, a key listed in changedKeys is dropped. For androidCard {a,
        // b} and changedKeys [b], only a remains.
        return if (includeChanged) card.androidCard
        else card.androidCard.filterKeys { it !in card.changedKeys }
    }

    private fun getCard(): PeopleCard? {
        val userId = stateManager.activeUser.idKey
        // find returns the first matching card if a user had more than one.
        return peopleCardStorage.getAll(PeopleCard.columnsTypes)
            .map { it as PeopleCard }
            .find { it.userId == userId }
    }
}
