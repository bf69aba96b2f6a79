package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import database.ColumnDefinition
import database.DeleteMode

interface IRepository {

    fun insert(dbModel: DbModel)
    /**
     * Rows matching params take the fields of objectToUpdate; UserService matches on _id.
     */
    fun update(params: List<EventParam>, objectToUpdate: DbModel): Int?
    fun get(eventParams: EventParam): DbModel?
    fun getAll(selectParameter:List<ColumnDefinition>): List<DbModel>
    /**
     * UserService passes one _id condition per model in objectsToDelete.
     */
    fun delete(objectsToDelete: List<DbModel>, params: List<EventParam>, mode: DeleteMode): Int?
    fun deleteByKey(whereValues: List<EventParam>, removerPattern: DeleteMode): Int?
    fun deleteAll()
}
