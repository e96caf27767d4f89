/*
 * Fulfils ICrud by forwarding each call to the matching helper inherited from RoomExDao, spreading
 * the field names back out as varargs. A concrete DAO for an entity type thus gets create, read,
 * update and delete without writing them.
 */
package de.garlenex.roomex.storage

import de.garlenex.roomex.storage.crud.ICrud
import de.garlenex.roomex.storage.model.RoomExEntity

abstract class RoomExAutoDao<T : RoomExEntity> : RoomExDao<T>(),
        ICrud<T> {

    override suspend fun insert(entity: T, recursively: Boolean, vararg fields: String) =
        insertEntityWithChildren(entity, recursively, *fields)

    override suspend fun exists(id: Long) = existsEntity(id)

    override suspend fun read(id: Long, recursively: Boolean, vararg fields: String) =
        getEntityByIdWithChildren(id, recursively, *fields)

    override suspend fun readAll() = getAllEntities()

    /**
     * Both removal flags and the recursion switch pass through unchanged, so their effect is
     * decided entirely by updateEntityWithChildren.
     */
    override suspend fun update(
        entity: T,
        removeIfNull: Boolean,
        removeFromList: Boolean,
        recursively: Boolean,
        vararg fields: String
    ) = updateEntityWithChildren(entity, removeIfNull, removeFromList, recursively, *fields)

    override suspend fun delete(entity: T, recursively: Boolean, vararg fields: String) =
        deleteEntityWithChildren(entity, recursively, *fields)
}
