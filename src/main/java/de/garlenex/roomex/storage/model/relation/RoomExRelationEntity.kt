package de.garlenex.roomex.storage.model.relation

import androidx.room.PrimaryKey

/**
 * One row of a relation table, joining the entity [parentId] to the entity [childId].
 *
 * An app's relation tables are Room entities extending this class, unique on (parentId, childId).
 */
open class RoomExRelationEntity {
    /**
     * A generated key of its own leaves the pair (parentId, childId) free for a unique index, as
     * AuthorBookRel declares.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var parentId: Long = 0
    var childId: Long = 0
}
