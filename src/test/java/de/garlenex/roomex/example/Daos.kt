package de.garlenex.roomex.example

import androidx.room.Dao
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

    override val relationFields = mapOf(
        "books" to EntityRelPropData(
            List::class, Book::class, "book", "author_book_rel",
            Cascade.Insert or Cascade.Read or Cascade.Update or Cascade.Delete
        )
    )

    override val daoData = DaoData("author", listOf("author_book_rel" to true))

    override fun <K : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<K>) = db.fetchDaoForEntity(entityKClass)

    @Query("SELECT EXISTS(SELECT * FROM author WHERE id = :id)")
    abstract override suspend fun rexists(id: Long): Boolean

    @Query("SELECT * FROM author WHERE id = :id")
    abstract override suspend fun rread(id: Long): Author?

    @Query("SELECT * FROM author")
    abstract override suspend fun rreadAll(): List<Author>

    // books is the only relation field
    override fun readPropertyList(entity: Author, field: String): List<RoomExEntity>? = entity.books

    override fun readPropertySingle(entity: Author, field: String): RoomExEntity? = null

    @Suppress("UNCHECKED_CAST")
    override fun writePropertyList(entity: Author, field: String, value: MutableList<RoomExEntity>?) {
        entity.books = value as MutableList<Book>?
    }

    override fun writePropertySingle(entity: Author, field: String, value: RoomExEntity?) {}
}

@Dao
abstract class BookDao(private val db: RoomExDbBase) : RoomExAutoDao<Book>(), IRoomExInternalDao<Book>,
    IRoomExInternalDaoRawQueries<Book> {

    override val relationFields = mapOf(
        "author" to EntityRelPropData(
            Author::class, Author::class, "author", "author_book_rel", Cascade.Read or Cascade.Update, "books"
        )
    )

    override val daoData = DaoData("book", listOf("author_book_rel" to false))

    override fun <K : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<K>) = db.fetchDaoForEntity(entityKClass)

    @Query("SELECT EXISTS(SELECT * FROM book WHERE id = :id)")
    abstract override suspend fun rexists(id: Long): Boolean

    @Query("SELECT * FROM book WHERE id = :id")
    abstract override suspend fun rread(id: Long): Book?

    @Query("SELECT * FROM book")
    abstract override suspend fun rreadAll(): List<Book>

    override fun readPropertyList(entity: Book, field: String): List<RoomExEntity>? = null

    // author is the only relation field
    override fun readPropertySingle(entity: Book, field: String) = entity.author

    override fun writePropertyList(entity: Book, field: String, value: MutableList<RoomExEntity>?) {}

    override fun writePropertySingle(entity: Book, field: String, value: RoomExEntity?) {
        entity.author = value as Author?
    }
}
