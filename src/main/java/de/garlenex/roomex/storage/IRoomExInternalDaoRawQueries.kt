/*
 * Declares Room raw-query methods that run SQL built at runtime; Room generates their bodies and
 * maps the result rows to a Long, an Int, relation entities or the entity type T.
 */
package de.garlenex.roomex.storage

import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import de.garlenex.roomex.storage.model.relation.RoomExRelationEntity

interface IRoomExInternalDaoRawQueries<T> {
    @RawQuery
    suspend fun joinQuery(query: SupportSQLiteQuery): Long

    @RawQuery
    suspend fun joinFetchQuery(query: SupportSQLiteQuery): List<RoomExRelationEntity>

    @RawQuery
    suspend fun fetchChildrenQuery(query: SupportSQLiteQuery): List<T>

    @RawQuery
    suspend fun deleteQuery(query: SupportSQLiteQuery): Int
}
