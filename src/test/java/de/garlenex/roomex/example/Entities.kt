package de.garlenex.roomex.example

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.RoomExRelationEntity

/** An author with a list relation field: the author owns the relation table `author_book_rel`. */
@Entity(tableName = "author")
class Author(var name: String) : RoomExEntity {
    @PrimaryKey(autoGenerate = true)
    override var id: Long = 0

    @Ignore
    var books: MutableList<Book>? = null
}

/** A book with a single relation field mapped back onto [Author.books]. */
@Entity(tableName = "book")
class Book(var title: String) : RoomExEntity {
    @PrimaryKey(autoGenerate = true)
    override var id: Long = 0

    @Ignore
    var author: Author? = null
}

/**
 * Unique on the pair, so a book is joined to an author at most once.
 */
@Entity(tableName = "author_book_rel", indices = [Index(value = ["parentId", "childId"], unique = true)])
class AuthorBookRel : RoomExRelationEntity()
