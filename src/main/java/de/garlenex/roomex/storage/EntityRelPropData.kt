package de.garlenex.roomex.storage

import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.Cascade
import kotlin.reflect.KClass

/**
 * Describes one relation field of an entity.
 *
 * @param type `List::class` for a list field, else the class of the child
 * @param cascade the operations that cascade to the children of the field
 * @param mappedWith the name of the field on the child that owns the relation table; empty if this field owns it,
 * and the entity is then stored in its parentId column
 */
data class EntityRelPropData(
    val type: KClass<*>,
    val childEntityClass: KClass<out RoomExEntity>,
    val childEntityTableName: String,
    val relationTableName: String,
    val cascade: Cascade,
    val mappedWith: String = ""
)
