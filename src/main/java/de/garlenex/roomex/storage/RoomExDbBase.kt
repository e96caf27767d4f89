/*
 * Base Room database that finds its concrete database class by reflection and makes subclasses
 * supply the DAO for any entity class.
 */
package de.garlenex.roomex.storage

import androidx.room.RoomDatabase
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

abstract class RoomExDbBase : RoomDatabase() {

    companion object {
        /**
         * The lookup runs again on every read; it throws if the class is missing or does not
         * extend RoomDatabase.
         */
        val dbClass :Class<out RoomDatabase>
            get() = Class.forName("de.garlenex.roomex.storage.RoomExDatabase").asSubclass(RoomDatabase::class.java)
    }

    abstract fun <T : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<T>): RoomExDao<T>
}
