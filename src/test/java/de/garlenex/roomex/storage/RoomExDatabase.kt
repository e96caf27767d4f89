/*
 * Room database of the example app with the author, book and relation tables, plus the
 * entity-to-dao lookup that the daos and tests go through.
 */
package de.garlenex.roomex.storage

import androidx.room.Database
import de.garlenex.roomex.example.Author
import de.garlenex.roomex.example.AuthorBookRel
import de.garlenex.roomex.example.AuthorDao
import de.garlenex.roomex.example.Book
import de.garlenex.roomex.example.BookDao
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

/** The example app's database, found by [RoomExDbBase.dbClass]. */
@Database(entities = [Author::class, Book::class, AuthorBookRel::class], version = 1, exportSchema = false)
abstract class RoomExDatabase : RoomExDbBase() {

    abstract fun authorDao(): AuthorDao

    abstract fun bookDao(): BookDao

    @Suppress("UNCHECKED_CAST")
    override fun <T : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<T>) = when (entityKClass) {
        Author::class -> authorDao()
        Book::class -> bookDao()
        else -> throw IllegalArgumentException("No dao for $entityKClass")
    } as RoomExDao<T>
}
