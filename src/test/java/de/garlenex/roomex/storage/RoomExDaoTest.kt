/*
 * Tests RoomEx dao behaviour against a fresh in-memory database of the class RoomExDbBase.dbClass
 * names, built before and closed after each test. The tests use the example Author and Book daos
 * directly, so their exposed internal operations can be called too. joinCount counts the relation
 * table by raw SQL, apart from any dao, so the tests can tell join rows from entity rows. refused
 * wraps a suspend call in runBlocking because assertThrows takes a plain lambda. It expects
 * IllegalArgumentException, which the daos throw for unknown fields, missing cascade flags and
 * entities without an id.
 */
package de.garlenex.roomex.storage

import androidx.room.Room
import de.garlenex.roomex.example.Author
import de.garlenex.roomex.example.AuthorDao
import de.garlenex.roomex.example.Book
import de.garlenex.roomex.example.BookDao
import de.garlenex.roomex.storage.model.relation.Cascade
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomExDaoTest {

    private lateinit var db: RoomExDbBase
    private lateinit var authorDao: AuthorDao
    private lateinit var bookDao: BookDao

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), RoomExDbBase.dbClass).build() as RoomExDbBase
        authorDao = db.fetchDaoForEntity(Author::class) as AuthorDao
        bookDao = db.fetchDaoForEntity(Book::class) as BookDao
    }

    @After
    fun tearDown() = db.close()

    /**
     * Builds an unsaved author whose books are unsaved too; with no titles it gets an empty list,
     * not null.
     */
    private fun author(vararg titles: String) = Author("Ada").apply { books = titles.map { Book(it) }.toMutableList() }

    /**
     * Counts every row of the relation table, whichever entities it joins.
     */
    private fun joinCount() = db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM author_book_rel")
        .use { it.moveToFirst(); it.getInt(0) }

    private fun refused(operation: suspend () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { runBlocking { operation() } }
    }

    @Test
    fun dbClassIsTheAppsDatabase() {
        // The database class found is the one declared in the test sources.
        assertEquals(RoomExDatabase::class.java, RoomExDbBase.dbClass)
    }

    @Test
    fun insertStoresTheEntityAndItsNewChildrenOnce(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        val id = authorDao.insert(author)
        assertEquals(listOf(id), authorDao.readAll().map { it.id })
        assertEquals(2, joinCount())

        // A second insert of the same author stores only the book added since: the author and the
        // two stored books are not written again, and exactly one new join appears.
        author.books!!.add(Book("Poems"))
        authorDao.insert(author)
        assertEquals(1, authorDao.readAll().size)
        assertEquals(listOf("Notes", "Letters", "Poems"), bookDao.readAll().map { it.title })
        assertEquals(3, joinCount())
    }

    @Test
    fun readFillsAListFieldWithAllChildrenAndASingleFieldWithOneOrNull(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)
        // A book inserted on its own has no join, so reading it yields a null author.
        val loose = Book("Loose")
        bookDao.insert(loose)

        assertTrue(authorDao.exists(author.id))
        assertFalse(authorDao.exists(author.id + 1))
        assertEquals(listOf("Notes", "Letters"), authorDao.read(author.id)!!.books!!.map { it.title })
        // A copy carrying only the stored id, with books still null, so every loaded book comes
        // from the database; an empty fields array loads every relation field.
        val stored = Author("Ada").apply { id = author.id }
        assertEquals(2, authorDao.loadEntityChildren(stored).books!!.size)
        assertEquals(2, (authorDao.loadEntityChildrenToMap(stored, false, arrayOf())["books"] as List<*>).size)
        assertEquals(author.id, bookDao.read(author.books!![1].id)!!.author!!.id)
        assertNull(bookDao.read(loose.id)!!.author)
    }

    @Test
    fun mappedFieldReadsItsRealParentWhenReadRecursively(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        // Reads the second book recursively, so its author is loaded through the mapped field, and
        // that author's books in turn, in insertion order.
        val book = bookDao.read(author.books!![1].id, true)!!
        assertEquals(author.id, book.author?.id)
        // the way back to the book ends in the instance already read
        assertSame(book, book.author!!.books!![1])
        assertSame(book.author, book.author!!.books!![0].author)
    }

    @Test
    fun updateDropsJoinsOfUnreferencedChildrenAndJoinsNewOnes(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        // Keeps Notes and replaces Letters with an unsaved Poems: Poems is inserted and joined,
        // while Letters keeps its row but loses its join, giving three stored books but two
        // listed.
        author.books = mutableListOf(author.books!![0], Book("Poems"))
        authorDao.update(author)
        assertEquals(listOf("Notes", "Poems"), authorDao.read(author.id)!!.books!!.map { it.title })
        assertEquals(3, bookDao.readAll().size)
    }

    @Test
    fun updateKeepsJoinsUnlessTheyAreToBeRemoved(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        // An empty list keeps the joins when removeFromList is false, a null field keeps them by
        // default, and only removeIfNull drops them all.
        author.books = mutableListOf()
        authorDao.update(author, removeFromList = false)
        assertEquals(2, joinCount())
        author.books = null
        authorDao.update(author)
        assertEquals(2, joinCount())
        authorDao.update(author, removeIfNull = true)
        assertEquals(0, joinCount())
    }

    @Test
    fun recursiveUpdateThroughTheBackReferenceEnds(): Unit = runBlocking {
        val author = author("Notes")
        authorDao.insert(author)
        // Pointing the book back at its author makes the recursive update meet the author again.
        // withTimeout turns a non-ending cycle into a failure after 10 s, and the title check
        // shows the child was still written.
        val book = author.books!![0].apply { this.author = author; title = "Notes, revised" }

        withTimeout(10_000) { authorDao.update(author, recursively = true) }
        assertEquals("Notes, revised", bookDao.read(book.id)!!.title)
    }

    @Test
    fun deleteRemovesTheRowsAndTheirJoins(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)
        // Delete without recursion returns 1 for the author row and also leaves no books and no
        // joins.
        assertEquals(1, authorDao.delete(author, false))
        assertEquals(0, authorDao.readAll().size + bookDao.readAll().size + joinCount())

        val other = author("Poems")
        authorDao.insert(other)
        // Deleting only the children keeps the author row but removes its book and its join.
        authorDao.deleteEntityChildren(other, false, false)
        assertTrue(authorDao.exists(other.id))
        assertEquals(0, bookDao.readAll().size + joinCount())

        // Both deleteEntity overloads, by entity and by id, remove the author row.
        assertEquals(1, authorDao.deleteEntity(other))
        val third = Author("Eve")
        authorDao.insert(third)
        authorDao.deleteEntity(third.id)
        assertEquals(0, authorDao.readAll().size)
    }

    @Test
    fun recursiveDeleteThroughABackReferenceWithCascadeDeleteEnds(): Unit = runBlocking {
        // the book's author field is given Cascade.Delete too, so the delete cascades form a cycle
        BookDao::class.java.getDeclaredField("relationFields").apply { isAccessible = true }.set(bookDao,
            mapOf("author" to EntityRelPropData(Author::class, Author::class, "author", "author_book_rel",
                Cascade.Read or Cascade.Update or Cascade.Delete, "books")))
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        // With Delete flagged on both sides, deleting the author's children recursively leads back
        // to the author, yet it ends and leaves the author row.
        withTimeout(10_000) { authorDao.deleteEntityChildren(author, true, false) }
        assertTrue(authorDao.exists(author.id))
        assertEquals(0, bookDao.readAll().size + joinCount())

        // Inserting an author whose id is already stored adds only its new book, joined to the
        // existing row, so the recursive delete below has one book and one join to remove.
        authorDao.insert(author("Poems").apply { id = author.id })
        assertEquals(1, authorDao.delete(author, true))
        assertEquals(0, authorDao.readAll().size + bookDao.readAll().size + joinCount())
    }

    @Test
    fun deleteChildrenClearsOnlyTheNamedFields(): Unit = runBlocking {
        val author = author("Notes")
        authorDao.insert(author)
        // With no field named, clearFromEntity leaves the in-memory list untouched; naming books
        // below sets the field to null.
        authorDao.deleteEntityChildren(author, false, true)
        assertEquals(1, author.books!!.size)

        author.books!!.add(Book("Letters"))
        authorDao.insert(author)
        authorDao.deleteEntityChildren(author, false, true, "books")
        assertNull(author.books)
        assertEquals(0, bookDao.readAll().size)
    }

    @Test
    fun joinsAreAddedOnceAndRemoved(): Unit = runBlocking {
        // The books are unsaved when joined, yet three book rows remain after every join is
        // removed, so joining also stores the child. Joining the same book twice leaves one row.
        val author = Author("Ada")
        authorDao.insert(author)
        val notes = Book("Notes")
        authorDao.addEntityJoin(author, notes, "books")
        authorDao.addEntityJoin(author, notes, "books")
        assertEquals(1, joinCount())
        val more = listOf(Book("Letters"), Book("Poems"))
        authorDao.addEntityJoins(author, more, "books")
        assertEquals(3, joinCount())

        authorDao.removeEntityJoin(author, notes, "books")
        authorDao.removeEntityJoins(author, more, "books")
        assertEquals(0, joinCount())
        assertEquals(3, bookDao.readAll().size)

        // With no fields named, removeEntityJoinsIfNull keeps the joins of a non-null list and
        // drops those of a null field.
        authorDao.addEntityJoin(author, notes, "books")
        author.books = mutableListOf(notes)
        authorDao.removeEntityJoinsIfNull(author, arrayOf())
        assertEquals(1, joinCount())
        author.books = null
        authorDao.removeEntityJoinsIfNull(author, arrayOf())
        assertEquals(0, joinCount())
    }

    @Test
    fun fieldsAreRefusedWhenUnknownOrWithoutTheOperationsCascadeFlag(): Unit = runBlocking {
        val author = author("Notes")
        authorDao.insert(author)
        // title is a column, not a relation field, so each operation refuses it.
        refused { authorDao.insert(author, false, "title") }
        refused { authorDao.read(author.id, false, "title") }
        refused { authorDao.update(author, fields = arrayOf("title")) }
        refused { authorDao.delete(author, false, "title") }
        refused { authorDao.addEntityJoin(author, Book("Letters"), "title") }

        // the book's author field cascades read and update only
        val book = author.books!![0]
        assertEquals(author.id, bookDao.read(book.id, false, "author")!!.author!!.id)
        bookDao.update(book, false, true, false, "author")
        refused { bookDao.insert(book, false, "author") }
        refused { bookDao.delete(book, false, "author") }
        // Even update is refused once the field holds an author that has no id.
        refused { bookDao.update(book.apply { this.author = Author("Eve") }, false, true, false, "author") }
    }

    @Test
    fun entitiesWithoutIdAreRefused(): Unit = runBlocking {
        // An author with an empty book list, stored so it has an id, unlike unsaved, which keeps
        // id 0.
        val stored = author()
        authorDao.insert(stored)
        val unsaved = Author("Eve")
        refused { authorDao.loadEntityChildren(unsaved, false) }
        refused { authorDao.update(unsaved) }
        refused { authorDao.deleteEntityChildren(unsaved, false, false) }
        // A stored parent is not enough: the child given must have an id too.
        refused { authorDao.removeEntityJoin(stored, Book("Notes"), "books") }
    }
}
