package de.garlenex.roomex.storage

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update
import de.garlenex.roomex.storage.model.RoomExEntity

/**
 * The raw operations every concrete RoomEx dao provides for its entity `T`. Room generates the annotated ones; the
 * dao implements the others as queries on its own table and by its own fields.
 */
interface IRoomExInternalDao<T : RoomExEntity> {

    /**
     * Names the dao's table and each relation table it joins; the example daos mark the owning,
     * parent side with true.
     */
    val daoData: DaoData

    @Insert
    suspend fun rinsert(entity: T): Long

    /**
     * The example daos answer with an EXISTS query, so an id with no row gives false.
     */
    suspend fun rexists(id: Long): Boolean

    suspend fun rread(id: Long): T?

    suspend fun rreadAll(): List<@JvmSuppressWildcards T>

    @Update
    suspend fun rupdate(entity: T)

    /**
     * Room's delete returns how many rows it removed, which is 0 when the entity's row is already
     * gone.
     */
    @Delete
    suspend fun rdelete(entity: T): Int

    /** Returns the value of the list relation field [field] of [entity]. */
    fun readPropertyList(entity: T, field: String): List<RoomExEntity>?

    /** Returns the value of the single relation field [field] of [entity]. */
    fun readPropertySingle(entity: T, field: String): RoomExEntity?

    fun writePropertyList(entity: T, field: String, value: MutableList<RoomExEntity>?)

    fun writePropertySingle(entity: T, field: String, value: RoomExEntity?)
}

/**
 * @param entityTableName the table of the dao's entity
 * @param relations each relation table the entity takes part in, and whether the entity is its parent side
 */
data class DaoData(
    val entityTableName: String,
    val relations: List<Pair<String, Boolean>>
)
