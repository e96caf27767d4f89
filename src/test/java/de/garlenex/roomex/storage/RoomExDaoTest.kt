package de.garlenex.roomex.storage

import androidx.room.Room
import de.garlenex.roomex.example.Author
import de.garlenex.roomex.example.AuthorDao
import de.garlenex.roomex.example.Book
import de.garlenex.roomex.example.BookDao
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun author(vararg titles: String) = Author("Ada").apply { books = titles.map { Book(it) }.toMutableList() }

    @Test
    fun insertedAuthorReadsBackWithItsBooks(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        val read = authorDao.read(author.id)!!
        assertEquals(listOf("Notes", "Letters"), read.books!!.map { it.title })
        assertEquals("Ada", bookDao.read(read.books!![1].id)!!.author!!.name)
    }

    @Test
    fun mappedFieldReadsItsRealParentWhenReadRecursively(): Unit = runBlocking {
        val author = author("Notes", "Letters")
        authorDao.insert(author)

        val book = bookDao.read(author.books!![1].id, true)!!
        assertEquals(author.id, book.author?.id)
        assertEquals(listOf("Notes", "Letters"), book.author!!.books!!.map { it.title })
    }
}
