package de.garlenex.roomex.storage

import de.garlenex.roomex.storage.crud.ICrud
import de.garlenex.roomex.storage.model.RoomExEntity

/**
 * Combines the DAO base with ICrud, so subclasses get the standard CRUD operations for T.
 */
abstract class RoomExAutoDao<T : RoomExEntity> : RoomExDao<T>(),
        ICrud<T>
