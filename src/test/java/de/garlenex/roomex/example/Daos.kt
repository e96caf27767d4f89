/*
 * Room daos for the example Author and Book entities, each pairing Room queries on its own table
 * with the relation metadata and field accessors its base types require. Author.books owns the
 * relation table author_book_rel, with the author as its parent side. Book.author names "books" as
 * its mappedWith field and marks the book as the other side, so both daos describe the same table
 * from opposite ends. Each dao reaches the dao of a related entity through the database. AuthorDao
 * also makes several inherited operations public for the tests.
 */
package de.garlenex.roomex.example

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import de.garlenex.roomex.storage.DaoData
import de.garlenex.roomex.storage.EntityRelPropData
import de.garlenex.roomex.storage.IRoomExInternalDao
import de.garlenex.roomex.storage.IRoomExInternalDaoRawQueries
import de.garlenex.roomex.storage.RoomExAutoDao
import de.garlenex.roomex.storage.RoomExDbBase
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.Cascade
import kotlin.reflect.KClass

@Dao
abstract class AuthorDao(private val db: RoomExDbBase) : RoomExAutoDao<Author>(), IRoomExInternalDao<Author>,
    IRoomExInternalDaoRawQueries<Author> {

    /**
     * The key is the field name callers pass as fields. List::class marks a list field whose Book
     * children live in table book, and the empty mappedWith makes Author the owner of
     * author_book_rel, storing author ids in its parentId column.
     */
    override val relationFields = mapOf(
        "books" to EntityRelPropData(
            List::class, Book::class, "book", "author_book_rel",
            Cascade.Insert or Cascade.Read or Cascade.Update or Cascade.Delete
        )
    )

    /**
     * true marks the author as the parent side of author_book_rel, matching the empty mappedWith
     * above.
     */
    override val daoData = DaoData("author", listOf("author_book_rel" to true))

    /**
     * Delegates to the database, which maps Author and Book to their daos and throws
     * IllegalArgumentException for any other class.
     */
    override fun <K : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<K>) = db.fetchDaoForEntity(entityKClass)

    /**
     * EXISTS yields 0 or 1, which Room returns as false or true.
     */
    @Query("SELECT EXISTS(SELECT * FROM author WHERE id = :id)")
    abstract override suspend fun rexists(id: Long): Boolean

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM author WHERE id = :id")
    abstract override suspend fun rread(id: Long): Author?

    @Query("SELECT * FROM author")
    abstract override suspend fun rreadAll(): List<Author>

    // books is the only relation field
    override fun readPropertyList(entity: Author, field: String): List<RoomExEntity>? = entity.books

    /**
     * Author has no single relation field, so any field name yields null.
     */
    override fun readPropertySingle(entity: Author, field: String): RoomExEntity? = null

    @Suppress("UNCHECKED_CAST")
    override fun writePropertyList(entity: Author, field: String, value: MutableList<RoomExEntity>?) {
        // The cast does not copy: the field gets the very list passed in, and its elements are not
        // checked against Book here.
        entity.books = value as MutableList<Book>?
    }

    override fun writePropertySingle(entity: Author, field: String, value: RoomExEntity?) {}

    // RoomExDao's operations that ICrud doesn't carry, made public for the tests

    public override suspend fun loadEntityChildren(entity: Author, recursively: Boolean) =
        super.loadEntityChildren(entity, recursively)

    public override suspend fun loadEntityChildrenToMap(entity: Author, recursively: Boolean, fields: Array<out String>) =
        super.loadEntityChildrenToMap(entity, recursively, fields)

    /**
     * Room generates this delete from the entity's primary key and returns the number of rows
     * removed, 0 if the id is not stored.
     */
    @Delete
    public abstract override suspend fun deleteEntity(entity: Author): Int

    public override suspend fun deleteEntity(id: Long) = super.deleteEntity(id)

    /**
     * fields is spread back into a vararg so the base call gets the same names; naming none passes
     * an empty array.
     */
    public override suspend fun deleteEntityChildren(
        entity: Author,
        recursively: Boolean,
        clearFromEntity: Boolean,
        vararg fields: String
    ) = super.deleteEntityChildren(entity, recursively, clearFromEntity, *fields)

    public override suspend fun addEntityJoin(entity: Author, child: RoomExEntity, fieldName: String) =
        super.addEntityJoin(entity, child, fieldName)

    public override suspend fun addEntityJoins(entity: Author, children: List<RoomExEntity>, fieldName: String) =
        super.addEntityJoins(entity, children, fieldName)

    public override suspend fun removeEntityJoin(entity: Author, child: RoomExEntity, fieldName: String) =
        super.removeEntityJoin(entity, child, fieldName)

    public override suspend fun removeEntityJoins(entity: Author, children: List<RoomExEntity>, fieldName: String) =
        super.removeEntityJoins(entity, children, fieldName)

    public override suspend fun removeEntityJoinsIfNull(entity: Author, fields: Array<out String>) =
        super.removeEntityJoinsIfNull(entity, fields)
}

@Dao
abstract class BookDao(private val db: RoomExDbBase) : RoomExAutoDao<Book>(), IRoomExInternalDao<Book>,
    IRoomExInternalDaoRawQueries<Book> {

    /**
     * A single field of type Author that names books as its mappedWith, so Author.books owns the
     * relation. Only Read and Update cascade, so the tests expect insert and delete with this
     * field to be refused.
     */
    override val relationFields = mapOf(
        "author" to EntityRelPropData(
            Author::class, Author::class, "author", "author_book_rel", Cascade.Read or Cascade.Update, "books"
        )
    )

    /**
     * false marks the book as the non-parent side of author_book_rel.
     */
    override val daoData = DaoData("book", listOf("author_book_rel" to false))

    override fun <K : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<K>) = db.fetchDaoForEntity(entityKClass)

    @Query("SELECT EXISTS(SELECT * FROM book WHERE id = :id)")
    abstract override suspend fun rexists(id: Long): Boolean

    @Query("SELECT * FROM book WHERE id = :id")
    abstract override suspend fun rread(id: Long): Book?

    @Query("SELECT * FROM book")
    abstract override suspend fun rreadAll(): List<Book>

    /**
     * Book has no list relation field, so any field name yields null.
     */
    override fun readPropertyList(entity: Book, field: String): List<RoomExEntity>? = null

    // author is the only relation field
    override fun readPropertySingle(entity: Book, field: String) = entity.author

    override fun writePropertyList(entity: Book, field: String, value: MutableList<RoomExEntity>?) {}

    override fun writePropertySingle(entity: Book, field: String, value: RoomExEntity?) {
        // The cast is checked: a value of another entity class throws ClassCastException here.
        entity.author = value as Author?
    }
}
