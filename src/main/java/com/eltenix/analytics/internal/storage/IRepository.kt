package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import database.ColumnDefinition
import database.DeleteMode

internal interface IRepository {

    fun insert(dbModel: DbModel)
    /**
     * Rows matching whereValues take the fields of db; UserService matches on _id.
     */
    fun update(whereValues: List<EventParam>, db: DbModel): Int?
    fun get(eventParams: EventParam): DbModel?
    fun getAll(selectParameter:List<ColumnDefinition>): List<DbModel>
    /**
     * UserService passes one _id condition per model in dbModels.
     */
    fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: DeleteMode): Int?
    fun deleteByKey(whereValues: List<EventParam>, removerPattern: DeleteMode): Int?
    fun deleteAll()
}
