/*
 * Runs one pass over the public RoomEx API on an in-memory database and prints each result. It
 * inserts an author with two new books, reads it back recursively, replaces one book through
 * update, then deletes the author without recursion.
 */
package de.garlenex.roomex.example

import androidx.room.Room
import de.garlenex.roomex.storage.RoomExDbBase
import de.garlenex.roomex.storage.crud.ICrud
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Stores an author with its books and prints what each step returns. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun run(): Unit = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), RoomExDbBase.dbClass)
            .build() as RoomExDbBase
        val authorDao = db.fetchDaoForEntity(Author::class) as ICrud<Author>
        val bookDao = db.fetchDaoForEntity(Book::class) as ICrud<Book>

        val author = Author("Ada").apply { books = mutableListOf(Book("Notes"), Book("Letters")) }
        println("insert: author ${authorDao.insert(author)}, books ${author.books!!.map { it.id }}")

        // Read recursively, so each book's author field is filled as well, which the print shows
        // by name.
        val read = authorDao.read(author.id, true)!!
        println("read: ${read.name} with ${read.books!!.map { "${it.id} ${it.title} by ${it.author?.name}" }}")

        // Keeps the first stored book and puts an unsaved one in place of the second; the default
        // removeFromList drops the join of the left-out book.
        read.books = mutableListOf(read.books!![0], Book("Poems"))
        authorDao.update(read)
        println("update: ${authorDao.read(author.id)!!.books!!.map { "${it.id} ${it.title}" }}")

        println("delete: ${authorDao.delete(read, false)} author row")
        println("after delete: author exists ${authorDao.exists(author.id)}, books ${bookDao.readAll().map { it.title }}")
        db.close()
    }
}
