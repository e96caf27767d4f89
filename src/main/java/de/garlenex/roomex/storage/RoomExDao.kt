package de.garlenex.roomex.storage

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update
import androidx.sqlite.db.SimpleSQLiteQuery
import de.garlenex.roomex.extensions.emptyToNull
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.Cascade
import de.garlenex.roomex.storage.model.relation.RoomExRelationEntity
import kotlin.reflect.KClass

/**
 * Base dao for RoomEx entities of type `T`.
 *
 * Subclasses provide the [relationFields] of the entity and resolve the dao of a child entity type via
 * [fetchDaoForEntity]. The default implementations insert, read, update and delete an entity together with
 * the children of its relation fields, which are linked through the relation tables.
 */
abstract class RoomExDao<T : RoomExEntity> {

    /**
     * Stores the relation fields of the current entity
     */
    protected abstract val relationFields: Map<String, EntityRelPropData>

    /**
     * Inserts [entity] without its children and returns the new id.
     */
    @Insert
    protected abstract suspend fun insertEntity(entity: T): Long

    /**
     * Inserts [entity] together with the children of all relation fields marked with `Cascade.Insert`.
     *
     * See the overload with explicit fields for details.
     */
    protected open suspend fun insertEntityWithChildren(
        entity: T,
        recursively: Boolean = false
    ): Long {
        return insertEntityWithChildrenImpl(entity, recursively)
    }

    /**
     * Insert a new entity of type `T` to the database, if it has no id yet.
     * The children of the given relation [fields], or of all fields marked with `Cascade.Insert` if no field
     * is given, are inserted if they have no id yet and are joined with the entity.
     * If the entity was inserted with success, entity's id property will be set.
     * @param entity the entity to be inserted
     * @param recursively if true, the children's children will be inserted as well
     * @return the id of the entity
     * @throws Exception in case database couldn't save object
     */
    protected open suspend fun insertEntityWithChildren(
        entity: T,
        recursively: Boolean = false,
        vararg fields: String
    ): Long {
        return insertEntityWithChildrenImpl(entity, recursively, *fields)
    }

    private suspend fun insertEntityWithChildrenImpl(
        entity: T,
        recursively: Boolean,
        vararg fields: String
    ): Long {
        // An id of 0 marks an entity that has not been stored yet; entities that already have an
        // id are not inserted again, but their children are still processed.
        if (entity.id == 0L) {
            entity.id = this.insertEntity(entity)
            // An id of 0 after the insert means the row could not be stored, and the children
            // could not be joined to it.
            if (entity.id == 0L) throw Exception("Entity could not be saved to the database.")
        }

        // Empty field names are dropped; if none are left, all fields marked with Cascade.Insert
        // are used.
        val fieldsToProcess = fields.filter { it.isNotEmpty() }.emptyToNull()
            ?: relationFields.filter { it.value.cascade.hasFlag(Cascade.Insert) }.keys

        // process all relation fields
        for (field in fieldsToProcess) {
            // A field name that is not a relation field of this entity is rejected instead of
            // being ignored.
            val relation = relationFields[field] ?: throw IllegalArgumentException("Field $field is not a valid relation field for the current entity ${entity::class.simpleName}")

            if (!relation.cascade.hasFlag(Cascade.Insert)) throw IllegalArgumentException("Field $field is not marked with 'insertCascade'")

            val isMappedField = relation.mappedWith.isNotEmpty()

            // A single child is wrapped in a one-element list so both field kinds share the code
            // below; a null field yields null and the field is skipped.
            val children = when {
                relation.type == List::class -> this.asTypedIRoomExInternalDao()
                    .readPropertyList(entity, field)
                RoomExEntity::class.java.isAssignableFrom(relation.childEntityClass.java) -> {
                    // check if an entity is referenced on the relation field in case, the relation type isn't a list
                    this.asTypedIRoomExInternalDao().readPropertySingle(entity, field).let {
                        if (it != null) mutableListOf(it) else return@let null
                    }
                }
                else -> null
            } ?: continue

            val childDao =
                this.fetchDaoForEntity(relation.childEntityClass).asTypedRoomExDao()

            // first actually insert all child entities, so they have an id
            children.filter { it.id == 0L }.forEach { child ->
                child.id = childDao.asTypedIRoomExInternalDao().rinsert(child)
            }

            // join the child with the current entity
            // the id of current entities field and child entities field will be written into the *Rel table
            val relationTableName = relation.relationTableName
            // Children are inserted before any join is written, because join ignores ids that are
            // 0 or lower.
            children.forEach { child ->
                this.join(entity.id, child.id, relationTableName, isMappedField)
            }
            // The recursive call passes no fields, so each child inserts the children of all its
            // own Cascade.Insert fields. There is no cycle check, so a cycle of Cascade.Insert
            // relations recurses without end.
            if (recursively) children.forEach { child -> childDao.insertEntityWithChildrenImpl(child, true) }
        }
        return entity.id
    }

    /**
     * Checks for the existence of an entity
     */
    @Suppress("UNCHECKED_CAST")
    protected open suspend fun existsEntity(id: Long): Boolean = (this as IRoomExInternalDao<T>).rexists(id)

    /**
     * Read a entity object from the database by id.
     */
    protected open suspend fun getEntityById(id: Long): T? {
        @Suppress("UNCHECKED_CAST")
        return (this as IRoomExInternalDao<T>).rread(id)
    }

    /**
     * Read all entities of that entity type from the database.
     */
    protected open suspend fun getAllEntities(): List<T> {
        @Suppress("UNCHECKED_CAST")
        return (this as IRoomExInternalDao<T>).rreadAll()
    }

    /**
     * Read a entity object from the database by id and include children specified in the entity relations as well.
     *
     * @param recursively: If true, also read all of its children's children.
     * @param fields: The names of the relation fields that should be included in the select operation.
     */
    protected open suspend fun getEntityByIdWithChildren(
        id: Long,
        recursively: Boolean = false,
        vararg fields: String
    ): T? {
        // Fields are copied so later changes to the caller's vararg array cannot affect this load.
        return this.getEntityById(id)?.also { loadEntityChildrenImpl(it, fields.copyOf(), recursively) }
    }

    /**
     * Writes the children of all relation fields marked with `Cascade.Read` to the corresponding fields of [entity].
     *
     * @param recursively: If true, also read all of its children's children.
     */
    protected open suspend fun loadEntityChildren(
        entity: T,
        recursively: Boolean = false
    ): T {
        return loadEntityChildrenImpl(entity, emptyArray(), recursively)
    }

    /**
     * Writes children entities of this entity object to its corresponding relation fields.
     *
     * @param recursively: If true, also read all of its children's children.
     * @param fields: The names of the fields of [entity] that should included from the select operation.
     */
    protected open suspend fun loadEntityChildren(
        entity: T,
        recursively: Boolean = false,
        vararg fields: String
    ): T {
        return loadEntityChildrenImpl(entity, fields.copyOf(), recursively)
    }

    private suspend fun loadEntityChildrenImpl(
        entity: T,
        fields: Array<out String>,
        recursively: Boolean,
        entityCache: MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>> = mutableMapOf()
    ): T {
        // Each value is written back as a list or a single entity, depending on the field type.
        this.loadChildrenToMapImpl(entity, recursively, fields.copyOf(), entityCache).forEach { (key, value) ->
            val data = this.relationFields[key]
            @Suppress("UNCHECKED_CAST")
            if (data?.type == List::class) this.asTypedIRoomExInternalDao()
                .writePropertyList(entity, key, value as MutableList<RoomExEntity>?)
            else this.asTypedIRoomExInternalDao().writePropertySingle(entity, key, value as RoomExEntity?)
        }
        return entity
    }

    /**
     * Creates a map which has all children of on entity object, specified in the entity's fields.
     *
     * @param entity The entity where all child entities of its specified fields should be loaded
     * @param fields The names of the fields of [entity] that should included from the select operation.
     * @param recursively: If true, also read all of its children's children.
     *
     * @return a map with all specified relation fields as keys and the corresponding list of entities if the field
     * is a `List` object or the first entity (or `null`), if the field isn't a `List` object.
     */
    protected open suspend fun loadEntityChildrenToMap(
        entity: T,
        recursively: Boolean,
        fields: Array<out String>
    ): Map<String, Any?> {
        return loadChildrenToMapImpl(
            entity,
            recursively,
            fields.copyOf()
        )
    }

    private suspend fun loadChildrenToMapImpl(
        entity: T,
        recursively: Boolean,
        fields: Array<out String>,
        entityCache: MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>> = mutableMapOf()
    ): Map<String, Any?> {

        // Children are found through the parent id, so an entity that has not been stored cannot
        // have any.
        if (entity.id <= 0) throw IllegalArgumentException("Entity has no id")

        val resultMap = mutableMapOf<String, Any?>()

        // The root entity is cached first, so a child relation that points back to it reuses this
        // instance rather than loading it again.
        if (recursively) entityCache.addToEntityCache(entity, entity::class)

        val fieldsToProcess = fields.filter { it.isNotEmpty() }.emptyToNull()
            ?: relationFields.filter { it.value.cascade.hasFlag(Cascade.Read) }.keys

        // process all relation fields
        for (field in fieldsToProcess) {
            val relation = this.relationFields[field] ?: throw IllegalArgumentException("Field $field is not a valid relation field for the current entity ${entity::class.simpleName}")

            if (!relation.cascade.hasFlag(Cascade.Read)) throw IllegalArgumentException("Field $field is not marked with 'readCascade'")

            val isMappedField = relation.mappedWith.isNotEmpty()

            val childDao =
                this.fetchDaoForEntity(relation.childEntityClass)

            val children = loadChildren(childDao, entity, field, isMappedField, recursively, null, entityCache)
            // Single fields get the first child in id order, or null when there are no children.
            resultMap[field] = if (relation.type == List::class) children else children.firstOrNull()
        }
        return resultMap
    }

    private suspend fun loadChildren(
        childDao: RoomExDao<out RoomExEntity>,
        entity: T,
        fieldName: String,
        isMappedField: Boolean,
        recursively: Boolean,
        currentJoins: List<RoomExRelationEntity>? = null,
        entityCache: MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>> = mutableMapOf()
    ): List<RoomExEntity> {
        // Callers pass only names taken from relationFields, so the lookup never fails here.
        val relation = relationFields[fieldName]!!

        if (!recursively) return childDao.asTypedRoomExDao().fetchAllChildren(
            entity.id,
            relation.relationTableName,
            relation.childEntityTableName,
            isMappedField
        )

        // A recursive load passes no joins, so the joins of this field are always read fresh from
        // the relation table here.
        val curJoins = currentJoins?.toMutableList() ?: fetchJoins(entity.id, relation.relationTableName, isMappedField).toMutableList()

        // children that were already loaded are taken from the cache instead of the database
        val ids = mutableListOf<Long>()
        val cachedEntities = mutableListOf<RoomExEntity>()
        curJoins.forEach { j ->
            val childClass = relation.childEntityClass
            // Children already in the cache are reused instead of read again; this is what stops a
            // cycle of Cascade.Read relations from recursing forever, since each entity is cached
            // before its own children are loaded.
            if (!entityCache.isInEntityCache(j.childId, childClass)) ids.add(j.childId)
            else entityCache.getFromEntityCache(j.childId, childClass)!!.apply { cachedEntities.add(this) }
        }

        // Only ids not yet cached are fetched. With an empty id list the query becomes "id IN ()",
        // which SQLite accepts and which returns no rows.
        val result = childDao.asTypedRoomExDao().fetchAllChildren(
            entity.id,
            relation.relationTableName,
            relation.childEntityTableName,
            isMappedField,
            ids
        ).toMutableList()

        // Fetched children are cached before their own children are loaded, so a child that points
        // back to one of them is served from the cache.
        entityCache.addToEntityCache(result, relation.childEntityClass)

        result.forEach {
            // The shared cache is passed down so the whole recursive load sees each entity at most
            // once per class and id.
            childDao.asTypedRoomExDao().loadEntityChildrenImpl(it, emptyArray(), true, entityCache)
        }
        result.addAll(cachedEntities)

        // Cached and fetched children are merged, so the list is sorted by id to give one stable
        // order independent of which children came from the cache.
        result.sortBy { r ->
            r.id
        }

        return result
    }

    private fun MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>>.addToEntityCache(
        child: RoomExEntity,
        childKlass: KClass<out RoomExEntity>
    ) {
        if (!containsKey(childKlass)) {
            put(childKlass, mutableMapOf())
        }
        this[childKlass]!![child.id] = child
    }

    private fun MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>>.addToEntityCache(
        children: List<RoomExEntity>,
        childKlass: KClass<out RoomExEntity>
    ) {
        if (!containsKey(childKlass)) {
            put(childKlass, mutableMapOf())
        }
        this[childKlass]!!.putAll(children.map {
            it.id to it
        })
    }

    private fun Map<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>>.getFromEntityCache(
        child: Long,
        childKlass: KClass<out RoomExEntity>
    ) = this[childKlass]?.get(child)

    private fun Map<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>>.isInEntityCache(
        child: Long,
        childKlass: KClass<out RoomExEntity>
    ): Boolean {
        if (this.containsKey(childKlass))
            if (this[childKlass]!!.containsKey(child))
                return true
        return false
    }

    /**
     * Updates an existing entity of type `T` without its children.
     */
    @Update
    protected abstract suspend fun updateEntity(entity: T)

    /**
     * Updates an existing entity of type `T` and the joins of all relation fields marked with `Cascade.Update`.
     *
     * See the overload with explicit fields for details.
     */
    protected open suspend fun updateEntityWithChildren(
        entity: T,
        removeIfNull: Boolean = false,
        removeFromList: Boolean = true,
        recursively: Boolean = false
    ) {
        this.updateEntityWithChildrenImpl(
            entity,
            removeIfNull,
            removeFromList,
            recursively,
            emptyArray()
        )
    }

    /**
     * Updates an existing entity of type `T` and the joins of the given relation [fields], or of all fields
     * marked with `Cascade.Update` if no field is given.
     * If a child has no id, it will be inserted if its relation has `Cascade.Insert`, else an error will be thrown.
     * After this, a join from parent and child will be made. Existing joins to children that are no longer
     * referenced will be removed, for fields of `List` type only if [removeFromList] is `true`.
     * If a field is `null` and [removeIfNull] is `true`, all joins of that field will be removed.
     * @param recursively: If true, also update all of its children's children.
     */
    protected open suspend fun updateEntityWithChildren(
        entity: T,
        removeIfNull: Boolean = false,
        removeFromList: Boolean = true,
        recursively: Boolean = false,
        vararg fields: String
    ) {
        this.updateEntityWithChildrenImpl(
            entity,
            removeIfNull,
            removeFromList,
            recursively,
            fields.copyOf()
        )
    }

    private suspend fun updateEntityWithChildrenImpl(
        entity: T,
        removeIfNull: Boolean,
        removeFromList: Boolean,
        recursively: Boolean,
        fields: Array<out String>,
        processedEntities: MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>> = mutableMapOf()
    ) {
        if (entity.id <= 0) throw IllegalArgumentException("Entity has no id")

        if (recursively) {
            // Entities already updated in this recursive run are skipped; this stops a relation
            // cycle from updating the same entity over and over.
            if (processedEntities.isInEntityCache(entity.id, entity::class)) {
                return
            }
        }
        this.asTypedIRoomExInternalDao().rupdate(entity)

        val fieldsToProcess = fields.filter { it.isNotEmpty() }.emptyToNull()
            ?: relationFields.filter { it.value.cascade.hasFlag(Cascade.Update) }.keys

        // process all relation fields
        for (field in fieldsToProcess) {
            val relation = this.relationFields[field] ?: throw IllegalArgumentException("Field $field is not a valid relation field for the current entity ${entity::class.simpleName}")

            if (!relation.cascade.hasFlag(Cascade.Update)) throw IllegalArgumentException("Field $field is not marked with 'updateCascade'")

            val isMappedField = relation.mappedWith.isNotEmpty()

            val children = when {
                relation.type == List::class -> this.asTypedIRoomExInternalDao()
                    .readPropertyList(entity, field)
                RoomExEntity::class.java.isAssignableFrom(relation.childEntityClass.java) -> {
                    // check if an entity is referenced on the relation field in case, the relation type isn't a list
                    this.asTypedIRoomExInternalDao().readPropertySingle(entity, field).let {
                        if (it != null) mutableListOf(it) else return@let null
                    }
                }
                else -> null
            } ?: if (removeIfNull) mutableListOf() else continue

            val currentJoins = fetchJoins(entity.id, relation.relationTableName, isMappedField).toMutableList()

            // remove joins to children that are no longer referenced
            if (!(relation.type == List::class && !removeFromList)) {
                var idx = 0
                // The index only advances when a join is kept, because removeAt shifts the next
                // join into the current slot.
                while (idx < currentJoins.size) {
                    val childId = currentJoins[idx].childId
                    if (children.any { child -> child.id == childId }) {
                        idx++
                        continue
                    }
                    disjoin(entity.id, childId, relation.relationTableName, isMappedField)
                    currentJoins.removeAt(idx)
                }
            }

            val childDao =
                this.fetchDaoForEntity(relation.childEntityClass).asTypedRoomExDao()

            // first actually insert all child entities, so they have an id
            children.filter { it.id == 0L }.forEach { child ->
                if (!relation.cascade.hasFlag(Cascade.Insert)) throw IllegalArgumentException("Unable to join field $field, since it has no id and is not marked for cascade insertion.")

                child.id = childDao.asTypedIRoomExInternalDao().rinsert(child)
            }

            // join the child with the current entity
            // the id of current entities field and child will be written into the *Rel table
            children.forEach { child ->
                if (currentJoins.firstOrNull { it.childId == child.id } == null)
                    this.join(entity.id, child.id, relation.relationTableName, isMappedField)
            }

            if (recursively) {
                // The parent is marked as processed only just before recursing into the children,
                // which is enough to stop a child from updating it again.
                processedEntities.addToEntityCache(entity, entity::class)
                // Each child is updated with its own Cascade.Update fields, because an empty field
                // array is passed down.
                children.forEach { child ->
                    childDao.updateEntityWithChildrenImpl(
                        child,
                        removeIfNull,
                        removeFromList,
                        recursively,
                        emptyArray(),
                        processedEntities
                    )
                }
            }
        }
    }

    /**
     * Deletes an existing entity of type `T` , but not its children.
     */
    @Delete
    protected abstract suspend fun deleteEntity(entity: T): Int

    /**
     * Deletes an existing entity of type `T` , but not its children, based on its id.
     */
    protected open suspend fun deleteEntity(id: Long) {
        // The row is deleted by id with a bound argument; join rows are left in place.
        val tableName = this.asTypedIRoomExInternalDao().daoData.entityTableName
        this.asTypedIRoomExInternalDaoRawQueries().deleteQuery(
            SimpleSQLiteQuery(
                "DELETE FROM $tableName WHERE id = ?",
                arrayOf(id)
            )
        )
    }

    /**
     * Deletes an existing entity of type [entity], and its children specified in the relation fields.
     * @param fields the fields, whose children should be added to the operation
     * @param recursively: If true, also delete all of its children's children.
     * @return deleted row count
     */
    protected open suspend fun deleteEntityWithChildren(
        entity: T,
        recursively: Boolean,
        vararg fields: String
    ): Int {
        deleteEntityChildrenImpl(
            entity,
            fields.copyOf(),
            recursively
        )

        // Relations whose second flag is false are cleared by the entity id before the entity row
        // is deleted, so no join row keeps pointing to it.
        asTypedIRoomExInternalDao().daoData.relations.filter { !it.second }.forEach { relationPair ->
            disjoinAll(entity.id, relationPair.first, true)
        }

        return deleteEntity(entity)
    }

    /**
     * Deletes all children of an existing entity of type [entity], specified in the relation fields, but not the entity itself.
     * @param recursively: If true, also delete all of its children's children.
     * @param clearFromEntity Clear the given [fields] on [entity].
     * @param fields the fields, whose children should be added to the operation
     */
    protected open suspend fun deleteEntityChildren(
        entity: T,
        recursively: Boolean,
        clearFromEntity: Boolean,
        vararg fields: String
    ) {

        deleteEntityChildrenImpl(
            entity,
            fields.copyOf(),
            recursively
        )

        if (clearFromEntity) {
            // Only fields named explicitly are cleared; when no fields are given, nothing is
            // cleared here even though all Cascade.Delete children were deleted.
            fields.forEach { field ->
                if (relationFields[field]?.type == List::class) asTypedIRoomExInternalDao().writePropertyList(
                    entity,
                    field,
                    null
                )
                else asTypedIRoomExInternalDao().writePropertySingle(entity, field, null)
            }
        }
    }

    private suspend fun deleteEntityChildrenImpl(
        entity: T,
        fields: Array<out String>,
        recursively: Boolean,
        processedEntities: MutableMap<KClass<out RoomExEntity>, MutableMap<Long, RoomExEntity>> = mutableMapOf()
    ) {
        if (entity.id <= 0) throw IllegalArgumentException("Entity has no id")

        if (recursively) {
            // Entities already handled in this recursive delete are skipped so relation cycles
            // end.
            if (processedEntities.isInEntityCache(entity.id, entity::class))
                return
        }

        val fieldsToProcess = fields.filter { it.isNotEmpty() }.emptyToNull()
            ?: relationFields.filter { it.value.cascade.hasFlag(Cascade.Delete) }.keys

        // process all relation fields
        for (field in fieldsToProcess) {
            val relation = this.relationFields[field] ?: throw IllegalArgumentException("Field $field is not a valid relation field for the current entity ${entity::class.simpleName}")

            if (!relation.cascade.hasFlag(Cascade.Delete)) throw IllegalArgumentException("Field $field is not marked with 'deleteCascade'")

            val isMappedField = relation.mappedWith.isNotEmpty()

            val currentJoins = fetchJoins(entity.id, relation.relationTableName, isMappedField)

            val childDao =
                this.fetchDaoForEntity(relation.childEntityClass).asTypedRoomExDao()

            val childIDao = childDao.asTypedIRoomExInternalDao()

            currentJoins.forEach { curJoin ->
                val curChild = childIDao.rread(curJoin.childId)
                if (curChild != null && !processedEntities.isInEntityCache(curChild.id, curChild::class)) {
                    if (recursively) {
                        // The parent is marked before its children's children are deleted, so a path
                        // back to it stops there and leaves it to its own caller.
                        processedEntities.addToEntityCache(entity, entity::class)
                        childDao.deleteEntityChildrenImpl(curChild, emptyArray(), true, processedEntities)
                    }
                    childIDao.rdelete(curChild)
                }
                // Joins where the child is the parent side in its own relation tables are removed
                // even when the child row is already gone.
                childIDao.daoData.relations.filter { !it.second }.forEach { relationPair ->
                    disjoinAll(curJoin.childId, relationPair.first, true)
                }
                // The join row of this field is removed last, after the child and its other joins.
                disjoin(entity.id, curJoin.childId, relation.relationTableName, isMappedField)
            }
        }
    }

    /**
     * Removes all joins of the given relation [fields], or of all relation fields if no field is given,
     * whose value on [entity] is `null`.
     */
    protected open suspend fun removeEntityJoinsIfNull(entity: T, fields: Array<out String>) {
        if (entity.id <= 0) throw IllegalArgumentException("Entity has no id")

        val fieldsToProcess = fields.filter { it.isNotEmpty() }.emptyToNull()
            ?: relationFields.keys

        // process all relation fields
        for (field in fieldsToProcess) {
            val relation = this.relationFields[field] ?: throw IllegalArgumentException("Field $field is not a valid relation field for the current entity ${entity::class.simpleName}")

            val isMappedField = relation.mappedWith.isNotEmpty()

            val children = when {
                relation.type == List::class -> this.asTypedIRoomExInternalDao()
                    .readPropertyList(entity, field)
                RoomExEntity::class.java.isAssignableFrom(relation.childEntityClass.java) -> {
                    // check if an entity is referenced on the relation field in case, the relation type isn't a list
                    this.asTypedIRoomExInternalDao().readPropertySingle(entity, field).let {
                        if (it != null) mutableListOf(it) else return@let null
                    }
                }
                else -> null
            }

            // Only a null field clears its joins; fields that hold a value are left unchanged.
            if (children != null) continue

            disjoinAll(entity.id, relation.relationTableName, isMappedField)
        }
    }

    /**
     * Adds a join from parent [entity] to [child] on [fieldName].
     *
     * If the child doesn't have a valid id, it will be inserted when [fieldName] is marked with `Cascade.Insert`.
     * If so, the id of the child will also be updated.
     *
     * @param entity the parent entity reference
     * @param child the child entity reference to be joined to
     * @param fieldName the name of the field, where [child] will be added to
     */
    protected open suspend fun addEntityJoin(entity: T, child: RoomExEntity, fieldName: String) {
        if (!relationFields.containsKey(fieldName)) throw IllegalArgumentException("Field $fieldName is not a valid relation field for the current entity ${entity::class.simpleName}")

        // A child with id 0 is inserted first so that join has a valid id to store.
        if (child.id == 0L) {
            val relation = relationFields[fieldName]!!
            if (!relation.cascade.hasFlag(Cascade.Insert)) throw IllegalArgumentException("Unable to join field $fieldName, since it has no id and is not marked for cascade insertion.")

            val dao = fetchDaoForEntity(relation.childEntityClass)

            child.id = dao.asTypedIRoomExInternalDao().rinsert(child)
        }

        val relation = relationFields[fieldName]!!
        val isMappedField = relation.mappedWith.isNotEmpty()

        // join the child with the current entity
        // the id of current entities field and child will be written into the *Rel table
        this.join(entity.id, child.id, relation.relationTableName, isMappedField)
    }

    /**
     * Adds all children to [entity]'s [fieldName], that will be present in [children].
     *
     * See [addEntityJoin] for more details.
     */
    protected open suspend fun addEntityJoins(entity: T, children: List<RoomExEntity>, fieldName: String) {
        if (!relationFields.containsKey(fieldName)) throw IllegalArgumentException("Field $fieldName is not a valid relation field for the current entity ${entity::class.simpleName}")

        // The child dao is looked up once, because every child of the field shares the same entity
        // class.
        val dao = fetchDaoForEntity(relationFields[fieldName]!!.childEntityClass)

        children.forEach { child ->
            if (child.id == 0L) {
                if (!relationFields[fieldName]!!.cascade.hasFlag(Cascade.Insert)) throw IllegalArgumentException("Unable to join field $fieldName, since it has no id and is not marked for cascade insertion.")

                child.id = dao.asTypedIRoomExInternalDao().rinsert(child)
            }

            val relation = relationFields[fieldName]!!
            // join the child with the current entity
            // the id of current entities field and child will be written into the *Rel table
            val isMappedField = relation.mappedWith.isNotEmpty()
            this.join(
                entity.id,
                child.id,
                relation.relationTableName,
                isMappedField
            )
        }
    }

    /**
     * Removes the joins between [entity] and each of [children] on [fieldName], but won't delete any element.
     */
    protected open suspend fun removeEntityJoins(entity: T, children: List<RoomExEntity>, fieldName: String) {
        children.forEach { child ->
            removeEntityJoin(entity, child, fieldName)
        }
    }

    /**
     * Removes the join between [entity] and [child] on [fieldName], but won't delete any element.
     */
    protected open suspend fun removeEntityJoin(entity: T, child: RoomExEntity, fieldName: String) {
        if (!relationFields.containsKey(fieldName))
            throw IllegalArgumentException("Field $fieldName is not a valid relation field for the current entity ${entity::class.simpleName}")

        // The join row is found by id, so a child that has not been stored cannot be removed.
        if (child.id == 0L)
            throw IllegalArgumentException("Child does nat have a valid id")

        // the ids of current entity and child will be removed from the *Rel table
        val relation = relationFields[fieldName]!!
        val isMappedField = relation.mappedWith.isNotEmpty()
        this.disjoin(entity.id, child.id, relation.relationTableName, isMappedField)
    }

    private suspend fun join(parentId: Long, childId: Long, relTable: String, isMappedField: Boolean) {
        // Ids of 0 or lower belong to entities that are not stored yet; no join row is written for
        // them.
        if (parentId <= 0) return
        if (childId <= 0) return

        // For a mapped field the columns are swapped: this entity is stored in childId and the
        // child in parentId, so both sides share one relation table.
        val parentfieldname = if (!isMappedField) "parentId" else "childId"
        val childfieldname = if (!isMappedField) "childId" else "parentId"

        // INSERT OR IGNORE makes joining an existing pair a no-op, so repeated joins do not fail.
        val query = "INSERT OR IGNORE INTO $relTable" +
            " ($parentfieldname, $childfieldname)" +
            " VALUES (?, ?)"

        this.asTypedIRoomExInternalDaoRawQueries().joinQuery(
            SimpleSQLiteQuery(
                query,
                arrayOf(parentId, childId)
            )
        )
    }

    private suspend fun disjoin(parentId: Long, childId: Long, relTable: String, isMappedField: Boolean) {
        if (parentId <= 0) return
        if (childId <= 0) return

        val parentfieldname = if (!isMappedField) "parentId" else "childId"
        val childfieldname = if (!isMappedField) "childId" else "parentId"

        val query = "DELETE FROM $relTable" +
            " WHERE $parentfieldname = ? AND $childfieldname = ?"

        this.asTypedIRoomExInternalDaoRawQueries().joinQuery(
            SimpleSQLiteQuery(
                query,
                arrayOf(parentId, childId)
            )
        )
    }

    /**
     * Removes every join in which this id is on the parent side, using the swapped column for a
     * mapped field.
     */
    private suspend fun disjoinAll(id: Long, relTable: String, isMappedField: Boolean) {
        if (id <= 0) return

        val fieldName = if (!isMappedField) "parentId" else "childId"

        val query = "DELETE FROM $relTable" +
            " WHERE $fieldName = ?"

        this.asTypedIRoomExInternalDaoRawQueries().joinQuery(
            SimpleSQLiteQuery(
                query,
                arrayOf(id)
            )
        )
    }

    private suspend fun fetchJoins(
        parentId: Long,
        relTable: String,
        isMappedField: Boolean
    ): List<RoomExRelationEntity> {

        val parentFieldName = if (!isMappedField) "parentId" else "childId"
        val childFieldName = if (!isMappedField) "childId" else "parentId"

        // The parent id is a Long and is written straight into the query text instead of being
        // bound.
        val query = "SELECT id, $parentFieldName, $childFieldName FROM $relTable WHERE $parentFieldName = $parentId"

        return this.asTypedIRoomExInternalDaoRawQueries().joinFetchQuery(
            SimpleSQLiteQuery(
                query,
                arrayOf()
            )
        ).onEach { join ->
            // Room fills the joins by column name, so a mapped field's child comes back in parentId.
            if (isMappedField) join.childId = join.parentId.also { join.parentId = join.childId }
        }
    }

    private suspend fun fetchAllChildren(
        parentId: Long,
        relTable: String,
        childTable: String,
        isMappedField: Boolean,
        ids: List<Long>? = null
    ): List<T> {

        val parentFieldName = if (!isMappedField) "parentId" else "childId"
        val childFieldName = if (!isMappedField) "childId" else "parentId"

        // Without ids, all children joined to the parent are selected; with ids, only those rows
        // are selected by their own id, and the relation table is not consulted.
        val query = if (ids == null) "SELECT * FROM $childTable WHERE id IN " +
            "(SELECT $childFieldName FROM $relTable WHERE $parentFieldName = $parentId);"
        else "SELECT * FROM $childTable WHERE id IN (" + ids.joinToString { it.toString() } + ");"

        return this.asTypedIRoomExInternalDaoRawQueries().fetchChildrenQuery(
            SimpleSQLiteQuery(
                query,
                arrayOf()
            )
        )
    }

    /**
     * Returns the corresponding dao object of the entity type [entityKClass].
     */
    protected abstract fun <K : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<K>): RoomExDao<K>

    /**
     * The unchecked casts work only because every concrete dao also implements these internal
     * interfaces.
     */
    private fun asTypedIRoomExInternalDao(): IRoomExInternalDao<RoomExEntity> {
        @Suppress("UNCHECKED_CAST")
        return this as IRoomExInternalDao<RoomExEntity>
    }

    private fun asTypedRoomExDao(): RoomExDao<RoomExEntity> {
        @Suppress("UNCHECKED_CAST")
        return this as RoomExDao<RoomExEntity>
    }

    private fun asTypedIRoomExInternalDaoRawQueries(): IRoomExInternalDaoRawQueries<T> {
        @Suppress("UNCHECKED_CAST")
        return this as IRoomExInternalDaoRawQueries<T>
    }
}
