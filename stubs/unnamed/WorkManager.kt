// Stands in for WorkManager (not served): work states, work data and their database converters,
// the worker, its spec, the foreground updater with its serial task executor, the logger, the
// foreground update task and the executor-to-future bridge.
package unnamed

import android.app.Notification
import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await

enum class WorkState { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED }

/** Work input or output: key to value. */
class Data(values: Map<String, Any?>) {
    val keyValueMap: Map<String, Any?> = LinkedHashMap(values)

    fun toByteArray(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { out ->
            out.writeInt(keyValueMap.size)
            for ((k, v) in keyValueMap) {
                out.writeUTF(k)
                out.writeObject(v)
            }
        }
        return bytes.toByteArray()
    }
}

object WorkConverters {
    @JvmStatic
    fun stateToInt(state: WorkState): Int = state.ordinal

    @JvmStatic
    fun dataToBytes(data: Data): ByteArray = data.toByteArray()
}

/** The notification a foreground worker shows. */
class ForegroundInfo(val notificationId: Int, val notification: Notification)

/** A worker; expedited ones override [foregroundInfoAsync]. */
open class ListenableWorker(@JvmField val appContext: Context, val id: UUID) {
    @Volatile
    var isStopped: Boolean = false

    open val foregroundInfoAsync: CompletableFuture<ForegroundInfo?>
        get() = CompletableFuture<ForegroundInfo?>().apply {
            completeExceptionally(IllegalStateException("This worker has no foreground info"))
        }
}

/** A work spec: the worker's class name. */
class WorkSpec(@JvmField val workerClassName: String)

/** Runs tasks one at a time, in order, on [backing]. */
class SerialExecutor(private val backing: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(Runnable {
            try {
                command.run()
            } finally {
                scheduleNext()
            }
        })
        if (active == null) scheduleNext()
    }

    @Synchronized
    private fun scheduleNext() {
        active = tasks.removeFirstOrNull()
        active?.let { backing.execute(it) }
    }
}

/** WorkManager's task executor with its serial background executor. */
class WorkTaskExecutor(@JvmField val serialTaskExecutor: SerialExecutor)

/** Puts workers in the foreground: [foregrounds] holds the notification of each work id. */
class WorkForegroundUpdater(@JvmField val taskExecutor: WorkTaskExecutor) {
    val foregrounds: MutableMap<UUID, ForegroundInfo> = ConcurrentHashMap()

    companion object {
        @JvmField
        val TAG: String = "ForegroundUpdate"
    }
}

/** WorkManager's logger. */
class Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = Logger()

        @JvmStatic
        fun get(): Logger = logger
    }
}

/** Puts work [id] in the foreground with [info] through [updater]. */
class SetForegroundTask(
    private val updater: WorkForegroundUpdater,
    private val id: UUID,
    private val info: ForegroundInfo,
    private val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        updater.foregrounds[id] = info
        return null
    }
}

/** Runs [block] on [executor] once attached to a future, completing it with the outcome. */
class FutureResolver(
    private val executor: Executor,
    private val debugTag: String,
    private val block: () -> Any?,
    private val kind: Int
) {
    fun attach(completer: CompletableFuture<Any?>): Any {
        executor.execute {
            try {
                completer.complete(block())
            } catch (e: Throwable) {
                completer.completeExceptionally(e)
            }
        }
        return debugTag
    }
}

object CallbackToFutureAdapter {
    @JvmStatic
    fun getFuture(resolver: FutureResolver): CompletableFuture<Any?> = CompletableFuture<Any?>().also { resolver.attach(it) }
}

/** Awaits futures, resumed through the continuation. */
object FutureAwait {
    private val body: suspend (CompletableFuture<*>) -> Any? = { it.await() }

    private val workerBody: suspend (CompletableFuture<*>, ListenableWorker) -> Any? = { future, worker ->
        try {
            future.await()
        } catch (e: CancellationException) {
            worker.isStopped = true
            throw e
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun await(future: CompletableFuture<*>, continuation: Continuation<Any?>): Any? =
        (body as Function2<Any?, Any?, Any?>).invoke(future, continuation)

    /** Awaits a worker's future; when the wait is cancelled the worker is stopped too. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun awaitWithin(future: CompletableFuture<*>, worker: ListenableWorker, continuation: Continuation<Any?>): Any? =
        (workerBody as Function3<Any?, Any?, Any?, Any?>).invoke(future, worker, continuation)
}
