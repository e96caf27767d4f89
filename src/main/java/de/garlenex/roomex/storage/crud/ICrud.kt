package de.garlenex.roomex.storage.crud

import de.garlenex.roomex.storage.model.RoomExEntity

/**
 * The standard CRUD operations on entities of type `T` together with the children of their relation fields.
 */
interface ICrud<T : RoomExEntity> {

    /**
     * A name in fields that is not a relation field, or lacks this operation's cascade flag, is
     * refused with IllegalArgumentException.
     */
    suspend fun insert(entity: T, recursively: Boolean = false, vararg fields: String): Long

    suspend fun exists(id: Long): Boolean

    suspend fun read(id: Long, recursively: Boolean = false, vararg fields: String): T?

    suspend fun readAll(): List<T>

    /**
     * A null field keeps its joins unless removeIfNull is set. A child missing from a list field
     * loses its join only while removeFromList is true.
     */
    suspend fun update(
        entity: T,
        removeIfNull: Boolean = false,
        removeFromList: Boolean = true,
        recursively: Boolean = false,
        vararg fields: String
    )

    suspend fun delete(entity: T, recursively: Boolean, vararg fields: String): Int
}
