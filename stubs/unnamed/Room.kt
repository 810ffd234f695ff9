// Stands in for Room and androidx.sqlite (not served): the connection that prepares statements
// and its statement, the pooled connection that hands out the raw connection, the entity
// insertion adapters behind the WorkManager DAOs, and the invalidation tracker (observer counts
// per table, trigger sync, invalidated table ids as a shared flow). SQLiteConnection is the
// connection over a real android SQLite database.
package unnamed

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** A prepared SQL statement; indexes start at 1. [execute] steps it: true while a row is ready. */
interface SqlStatement : AutoCloseable {
    fun bindLong(index: Int, value: Long)
    fun bindString(index: Int, value: String)
    fun bindBlob(index: Int, value: ByteArray)
    fun bindNull(index: Int)
    fun execute(): Boolean
    fun getLong(index: Int): Long
    override fun close()
}

/** A database connection. */
fun interface StatementPreparer {
    fun prepare(sql: String): SqlStatement
}

/** A connection over [db]: SELECTs step a cursor, other statements run on [SqlStatement.execute]. */
class SQLiteConnection(val db: SQLiteDatabase) : StatementPreparer {
    override fun prepare(sql: String): SqlStatement = object : SqlStatement {
        val args = ArrayList<Any?>()
        var cursor: Cursor? = null

        fun bind(index: Int, value: Any?) {
            while (args.size < index) args.add(null)
            args[index - 1] = value
        }

        override fun bindLong(index: Int, value: Long) = bind(index, value)
        override fun bindString(index: Int, value: String) = bind(index, value)
        override fun bindBlob(index: Int, value: ByteArray) = bind(index, value)
        override fun bindNull(index: Int) = bind(index, null)

        override fun execute(): Boolean {
            if (DatabaseUtils.getSqlStatementType(sql) != DatabaseUtils.STATEMENT_SELECT) {
                db.execSQL(sql, args.toArray())
                return false
            }
            val rows = cursor ?: db.rawQueryWithFactory({ _, driver, table, query ->
                args.forEachIndexed { i, v -> DatabaseUtils.bindObjectToProgram(query, i + 1, v) }
                SQLiteCursor(driver, table, query)
            }, sql, null, "").also { cursor = it }
            return rows.moveToNext()
        }

        override fun getLong(index: Int): Long = checkNotNull(cursor).getLong(index)
        override fun close() { cursor?.close() }
    }
}

/** A connection taken from the pool. */
interface PooledConnection

/** A pooled connection over the raw connection [preparer]. */
class PooledConnectionImpl(val preparer: StatementPreparer) : PooledConnection

/** An entity row: column name to value. */
class DaoEntity(@JvmField val values: Map<String, Any?>)

/** Inserts entities into [table], replacing a row with the same key. */
class EntityProcessor(private val table: String) {
    fun process(connection: StatementPreparer, entity: DaoEntity) {
        val columns = entity.values.keys.toList()
        val stmt = connection.prepare(
            "INSERT OR REPLACE INTO `$table` (" + columns.joinToString(",") { "`$it`" } +
                ") VALUES (" + columns.joinToString(",") { "?" } + ")"
        )
        try {
            columns.forEachIndexed { i, column ->
                when (val v = entity.values[column]) {
                    null -> stmt.bindNull(i + 1)
                    is Long -> stmt.bindLong(i + 1, v)
                    is Int -> stmt.bindLong(i + 1, v.toLong())
                    is Boolean -> stmt.bindLong(i + 1, if (v) 1L else 0L)
                    is ByteArray -> stmt.bindBlob(i + 1, v)
                    else -> stmt.bindString(i + 1, v.toString())
                }
            }
            stmt.execute()
        } finally {
            stmt.close()
        }
    }
}

/** A DAO with its entity [processor]. */
class EntityDao(@JvmField val processor: EntityProcessor)

typealias WorkHandler = EntityDao
typealias StepHandler = EntityDao
typealias ChainHandler = EntityDao
typealias QueueHandler = EntityDao
typealias RetryHandler = EntityDao
typealias CancelHandler = EntityDao
typealias ResetHandler = EntityDao
typealias WorkRequest = DaoEntity
typealias StepRequest = DaoEntity
typealias ChainRequest = DaoEntity
typealias QueueRequest = DaoEntity
typealias RetryRequest = DaoEntity
typealias CancelRequest = DaoEntity
typealias ResetRequest = DaoEntity

/** A database as the tracker sees it: the context its queries run in. */
class RoomDb(@JvmField val queryContext: CoroutineContext = Dispatchers.IO)

/** Observer counts per table, the lock guarding them and whether the triggers need syncing. */
class ObservedTableStates(size: Int) {
    @JvmField var needsSync: Boolean = false
    @JvmField val lock: ReentrantLock = ReentrantLock()
    @JvmField val tableObserversCount: LongArray = LongArray(size)
}

/** The invalidated table ids, as a flow [collect] collects. */
class InvalidationFlow {
    @JvmField
    val flow = MutableSharedFlow<Set<Int>>(extraBufferCapacity = 64)

    /** Collects the flow into [collector], resumed through [continuation]; never completes normally. */
    @Suppress("UNCHECKED_CAST")
    fun collect(collector: FlowCollector<Set<Int>>, continuation: Continuation<Any?>): Any? {
        val collect: suspend (FlowCollector<Set<Int>>) -> Nothing = flow::collect
        return (collect as Function2<Any?, Any?, Any?>).invoke(collector, continuation)
    }
}

/** Room's invalidation tracker for the tables [tableNames] of [database]. */
class InvalidationTracker(@JvmField val database: RoomDb, vararg val tableNames: String) {
    @JvmField
    val observedTableStates = ObservedTableStates(tableNames.size)

    @JvmField
    val invalidationFlow = InvalidationFlow()

    /** Ids of the tables whose triggers are installed. */
    val triggeredTables: MutableSet<Int> = java.util.Collections.synchronizedSet(LinkedHashSet())

    /** Installs triggers for observed tables and drops them for unobserved ones. */
    fun syncTriggers() {
        observedTableStates.lock.withLock {
            if (!observedTableStates.needsSync) return
            observedTableStates.tableObserversCount.forEachIndexed { id, count -> if (count > 0) triggeredTables.add(id) else triggeredTables.remove(id) }
            observedTableStates.needsSync = false
        }
    }

    /** Reports the tables [tableIds] as changed. */
    fun notifyInvalidated(vararg tableIds: Int) {
        invalidationFlow.flow.tryEmit(tableIds.toSet())
    }
}

/** Room's coroutine-context lookup for a database. */
object RoomCoroutineContext {
    @JvmStatic
    fun get(db: RoomDb, continuation: Continuation<Any?>): Any? = db.queryContext
}

/**
 * Turns invalidated ids into the names of the observed tables [ids]/[names] and hands them on;
 * counts its [deliveries].
 */
class InvalidatedTablesCollector(
    @JvmField val deliveries: Ref.IntRef,
    private val collector: FlowCollector<Any?>?,
    private val names: Array<String>,
    private val ids: IntArray
) : FlowCollector<Set<Int>> {
    override suspend fun emit(value: Set<Int>) {
        val changed = ids.indices.filter { ids[it] in value }.mapTo(LinkedHashSet()) { names[it] }
        if (changed.isNotEmpty()) {
            deliveries.element++
            checkNotNull(collector).emit(changed)
        }
    }
}
