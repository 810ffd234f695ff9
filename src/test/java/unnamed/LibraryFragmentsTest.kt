/*
 * Robolectric tests that call library-level pieces of the app directly. They cover DAO and
 * WorkSpec writes through LambdaDispatcher on a real in-memory SQLite database, suspend lambdas
 * resumed through run(), and a settings fetch over a local HTTPS server. They also cover table
 * invalidation flows, worker foreground info, lifecycle scopes, a store state machine, an actor, a
 * subscription operation and message factories. Several classes take a numeric kind that selects
 * which body runs, so each test passes its kind beside the objects that body needs. Conscrypt is
 * switched off, so the JDK's own SSL classes carry the connection to the test server.
 */
package unnamed

import android.app.Notification
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LibraryFragmentsTest {

    /** A real in-memory database with the tables [ddl]; [rows] lists a query's quoted values. */
    private fun database(vararg ddl: String) = SQLiteConnection(SQLiteDatabase.create(null)).apply { ddl.forEach(db::execSQL) }
    /**
     * group_concat joins each row's quoted values with a space, in id order. For example, rows w1
     * and w2 read as 1X'..' 0NULL.
     */
    private fun SQLiteConnection.rows(values: String, table: String) =
        DatabaseUtils.stringForQuery(db, "SELECT group_concat($values, ' ') FROM (SELECT * FROM $table ORDER BY id)", null)

    /**
     * Invokes a two-argument lambda (receiver, continuation) with the current continuation,
     * uninterceptedly. If it returns COROUTINE_SUSPENDED, the caller suspends until the lambda
     * resumes it; otherwise the returned value is the result.
     */
    private suspend fun run(lambda: Function2<Any?, Any?, Any?>, receiver: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { lambda.invoke(receiver, it) }

    @Test
    fun daoProcessorsInsertTheirEntity() {
        // Each listed kind gets its own fresh table, seeded with one row whose id is 'w'.
        for (kind in listOf(0, 4, 5, 6, 7, 10, 11)) {
            val conn = database("CREATE TABLE t$kind (id TEXT PRIMARY KEY, n INTEGER, out BLOB)", "INSERT INTO t$kind VALUES ('w', 1, x'01')")
            // The entity has the same id as the seeded row. The single row left afterwards must
            // carry the entity's values, n 3 and out NULL.
            val entity = DaoEntity(linkedMapOf("id" to "w", "n" to 3, "out" to null))
            assertEquals(Unit, LambdaDispatcher(EntityDao(EntityProcessor("t$kind")), entity, kind.toByte()).invoke(conn))
            assertEquals("'w'3NULL", conn.rows("quote(id)||quote(n)||quote(out)", "t$kind"))
            conn.db.close()
        }
    }

    @Test
    fun workSpecStateAndOutputUpdates() {
        val conn = database("CREATE TABLE workspec (id TEXT PRIMARY KEY, state INTEGER, output BLOB)", "INSERT INTO workspec VALUES ('w1', 0, NULL), ('w2', 0, NULL)")
        // Kind 8 returns the changed row count: 1 for an existing id and 0 for an unknown one.
        assertEquals(1, LambdaDispatcher(WorkState.RUNNING, "w1", 8).invoke(conn))
        assertEquals(0, LambdaDispatcher(WorkState.RUNNING, "none", 8).invoke(conn))
        val data = Data(mapOf("k" to 1))
        // Kind 9 stores the serialized Data as the output blob.
        assertEquals(Unit, LambdaDispatcher(data, "w1", 9).invoke(conn))
        // %02X prints each byte as two uppercase hex digits, the same form SQLite's quote() gives
        // a blob.
        val hex = WorkConverters.dataToBytes(data).joinToString("") { "%02X".format(it) }
        // Only w1 changes. w2 keeps state 0 and a NULL output, so each update is limited to its
        // id.
        assertEquals("1X'$hex' 0NULL", conn.rows("quote(state)||quote(output)", "workspec"))
        conn.db.close()
    }

    @Test
    fun handlerAndEventLoopBodies() {
        val handler = Handler(Looper.getMainLooper())
        var ran = false
        val delayed = Runnable { ran = true }
        // Queued for 1000 ms. The 2 s idle below would run it, so the assert shows that kind 1
        // with this holder removed it first.
        handler.postDelayed(delayed, 1000)
        LambdaDispatcher(HandlerHolder(handler), delayed, 1).invoke(null)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(ran)
        val loop = Job()
        var seen: Pair<Boolean, Result<Any?>>? = null
        // The sink records whether the job was already cancelled at the moment it was resumed,
        // together with the result.
        val sink = Continuation<Any?>(EmptyCoroutineContext) { seen = loop.isCancelled to it }
        // Kind 2 cancels the job before passing the result on unchanged, as the pair (true,
        // success 5) shows.
        LambdaDispatcher(loop, sink, 2).invoke(Result.success(5))
        assertEquals(true to Result.success<Any?>(5), seen)
    }

    @Test
    fun fetchedSettingsAreStoredInOrder(): Unit = runBlocking {
        val settings = RemoteSettings()
        val json = JSONObject("""{"app_quality":{"sampling_rate":0.5,"session_timeout_seconds":60}}""")
        // The JSON is the lambda's receiver, and the call completes with Unit.
        assertEquals(Unit, run(ResumableTaskLambda(settings, null), json))
        // Keys come out in write order: session timeout, sampling rate, cache duration, then the
        // timestamp. This holds even though the JSON lists sampling_rate first.
        assertEquals(listOf(SettingsCache.SESSION_RESTART_TIMEOUT, SettingsCache.SAMPLING_RATE, SettingsCache.CACHE_DURATION_SECONDS, SettingsCache.CACHE_UPDATED_TIME), settings.settingsCache.keys)
        // With no cache_duration in the JSON, 86400 is stored as the duration.
        assertEquals(listOf(60, 0.5, 86400), listOf(SettingsCache.SESSION_RESTART_TIMEOUT, SettingsCache.SAMPLING_RATE, SettingsCache.CACHE_DURATION_SECONDS).map { settings.settingsCache[it] })
        // The timestamp is the wall-clock millis at storing, so it lies within a minute of now.
        assertTrue(System.currentTimeMillis() - (settings.settingsCache[SettingsCache.CACHE_UPDATED_TIME] as Long) < 60_000)
    }

    /** An HTTPS server on this machine with a throwaway certificate that the default factory trusts. */
    private fun httpsServer(answer: () -> Pair<Int, String>, headers: MutableList<String?>): HttpsServer {
        // createTempFile reserves a unique name. The file is deleted so that keytool can create a
        // new keystore under that name.
        val file = File.createTempFile("keys", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "t", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        // The same store supplies the server's key and the trust anchors, so the client accepts
        // the certificate just generated.
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
        // Replaces the process-wide default factory. settingsFetchOverHttps saves the previous
        // factory and restores it in its finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                headers += ex.requestURI.path
                headers += ex.requestHeaders.getFirst("X-Test")
                val (code, body) = answer()
                // The declared length counts chars, which matches the bytes written for the ASCII
                // bodies used here.
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    @Test
    fun settingsFetchOverHttps(): Unit = runBlocking {
        var answer = 200 to """{"app_quality":{"sessions_enabled":false,"sampling_rate":0.25,""" + "\n" + """"session_timeout_seconds":30,"cache_duration":120}}"""
        val headers = mutableListOf<String?>()
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        val server = httpsServer({ answer }, headers)
        try {
            val settings = RemoteSettings()
            val failures = mutableListOf<String>()
            // Kind 2 fetches base/apps/app1/settings with the given headers. It passes the JSON to
            // the settings lambda on success and a message to the failure lambda otherwise.
            fun fetch(base: String) = ResumableTaskLambda(RemoteSettingsFetcher(base, "app1"), mapOf("X-Test" to "yes"),
                ResumableTaskLambda(settings, null), MessageCallbackLambda { failures += it }, null, 2)
            val base = "https://127.0.0.1:${server.address.port}"
            assertEquals(Unit, run(fetch(base), this))
            assertEquals(listOf("/apps/app1/settings", "yes"), headers)
            // sessions_enabled is present this time and is stored first. cache_duration 120
            // replaces the 86400 seen without it.
            assertEquals(listOf(SettingsCache.SESSIONS_ENABLED, SettingsCache.SESSION_RESTART_TIMEOUT, SettingsCache.SAMPLING_RATE, SettingsCache.CACHE_DURATION_SECONDS, SettingsCache.CACHE_UPDATED_TIME), settings.settingsCache.keys)
            assertEquals(listOf(false, 30, 0.25, 120), listOf(SettingsCache.SESSIONS_ENABLED, SettingsCache.SESSION_RESTART_TIMEOUT, SettingsCache.SAMPLING_RATE, SettingsCache.CACHE_DURATION_SECONDS).map { settings.settingsCache[it] })
            // A 500 reaches the failure callback with the code in its message, not the settings.
            answer = 500 to "{}"
            run(fetch(base), this)
            // With the server stopped the connection fails, which produces a second, non-blank
            // failure message.
            server.stop(0)
            run(fetch(base), this)
            assertEquals("Bad response code: 500", failures[0])
            assertEquals(2, failures.size)
            assertTrue(failures[1].isNotBlank())
        } finally {
            server.stop(0)
            // The previous default factory is restored even when an assert fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        }
    }

    @Test
    fun tableObserversAreCountedAndInvalidationsDelivered(): Unit = runBlocking {
        // Three tables, with indexes 0 to 2 for a, b and c.
        val tracker = InvalidationTracker(RoomDb(Dispatchers.Default), "a", "b", "c")
        @Suppress("UNCHECKED_CAST")
        val tables = flow(ResumableTaskLambda(tracker, intArrayOf(0, 2), arrayOf("a", "c"), null, 3) as suspend FlowCollector<Any?>.() -> Unit)
        val got = Channel<Any?>(10)
        val job = launch { tables.collect { got.send(it) } }
        // Polls until the flow has a subscriber, so the counts below reflect an active observer.
        withTimeout(5000) { while (tracker.invalidationFlow.flow.subscriptionCount.value == 0) delay(10) }
        // a and c each have one observer and b has none. The triggered set holds their indexes, 0
        // and 2.
        assertArrayEquals(longArrayOf(1, 0, 1), tracker.observedTableStates.tableObserversCount)
        assertEquals(setOf(0, 2), tracker.triggeredTables)
        // Invalidating only b emits nothing. The next call, for c and b, yields just {c}, so
        // unwatched tables are filtered out.
        tracker.notifyInvalidated(1)
        tracker.notifyInvalidated(2, 1)
        assertEquals(setOf("c"), withTimeout(5000) { got.receive() })
        // Cancelling the collector drops every count back to zero and marks the triggers as
        // needing a sync.
        job.cancelAndJoin()
        assertArrayEquals(longArrayOf(0, 0, 0), tracker.observedTableStates.tableObserversCount)
        assertTrue(tracker.observedTableStates.needsSync)
    }

    @Test
    fun workerForegroundInfoGoesToTheUpdater(): Unit = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        var executed = 0
        // The executor counts its tasks and runs each one inline. The count therefore shows how
        // many tasks the updater dispatched.
        val updater = WorkForegroundUpdater(WorkTaskExecutor(SerialExecutor(Executor { executed++; it.run() })))
        val info = ForegroundInfo(7, Notification())
        fun worker(result: ForegroundInfo?) = object : ListenableWorker(context, UUID.randomUUID()) {
            // The future is already complete, so getting the info never waits.
            override val foregroundInfoAsync = CompletableFuture.completedFuture(result)
        }
        val important = worker(info)
        // Kind 4 reads the worker's foreground info and hands it to the updater under the worker's
        // id, using one executor task.
        run(ResumableTaskLambda(important, WorkSpec("W"), updater, context, null, 4), this)
        assertSame(info, updater.foregrounds[important.id])
        assertEquals(1, executed)
        // Null foreground info fails, and the message names the WorkSpec id.
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking { run(ResumableTaskLambda(worker(null), WorkSpec("W"), updater, context, null, 4), this) }
        }
        assertEquals("Worker was marked important (W) but did not provide ForegroundInfo", e.message)
    }

    @Test
    fun connectionBlocksGetThePreparer() {
        val conn = database()
        for (kind in 0..1) {
            // Kinds 0 and 1 both pass the block the SQLiteConnection inside the wrapper, not the
            // wrapper itself, and return the block's result.
            assertEquals(listOf(conn), UpdateCheckTask(null, { p: Any? -> listOf(p) }, kind.toByte()).invoke(PooledConnectionImpl(conn), null))
        }
        assertEquals(listOf(conn), runBlocking { runPrintFlow(PooledConnectionImpl(conn), { listOf(it) }, null, false) })
        conn.db.close()
        // A PooledConnection that is not a PooledConnectionImpl is rejected with a cast failure.
        assertThrows(ClassCastException::class.java) { runBlocking { runPrintFlow(object : PooledConnection {}, { it }, null, false) } }
    }

    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread checks, so the registry can be driven from the test
         * thread.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Built by reflection from the class name, with the given lifecycle and a fresh SupervisorJob
     * of its own.
     */
    private fun scopeOf(lifecycle: Lifecycle): CoroutineScope = Class.forName("androidx.lifecycle.LifecycleCoroutineScopeImpl")
        .getConstructor(Lifecycle::class.java, CoroutineContext::class.java).newInstance(lifecycle, SupervisorJob()) as CoroutineScope

    @Test
    fun lifecycleScopeRegistersOrCancels() {
        val live = Owner()
        val scope = scopeOf(live.registry)
        // Kind 2 on a lifecycle that is not destroyed adds one observer.
        UpdateCheckTask(scope, null, 2).invoke(scope, null)
        assertEquals(1, live.registry.observerCount)
        val dead = Owner()
        val deadScope = scopeOf(dead.registry)
        // Moves through CREATED to DESTROYED, because LifecycleRegistry rejects going straight
        // from INITIALIZED to DESTROYED.
        dead.registry.currentState = Lifecycle.State.CREATED
        dead.registry.currentState = Lifecycle.State.DESTROYED
        // On a destroyed lifecycle, kind 2 adds no observer and cancels the scope's job instead.
        UpdateCheckTask(deadScope, null, 2).invoke(deadScope, null)
        assertEquals(0, dead.registry.observerCount)
        assertTrue(deadScope.coroutineContext.job.isCancelled)
    }

    @Test
    fun blockingRunUsesTheScopeInterceptor() {
        // delay suspends, so the block resumes on the scope's dispatcher. The thread name it
        // returns shows where it ran.
        val block: suspend CoroutineScope.() -> Any? = { delay(20); Thread.currentThread().name }
        // Kind 5 runs the block blocking on the scope's interceptor. Threads of
        // Dispatchers.Default are named DefaultDispatcher-worker-N.
        val name = UpdateCheckTask(block as Any, null, 5).invoke(CoroutineScope(Dispatchers.Default), null) as String
        assertTrue(name, name.startsWith("DefaultDispatcher"))
        val failing: suspend CoroutineScope.() -> Any? = { throw IOException("boom") }
        // An exception from the block reaches the caller with its message intact.
        assertEquals("boom", assertThrows(IOException::class.java) { UpdateCheckTask(failing as Any, null, 5).invoke(CoroutineScope(Dispatchers.IO), null) }.message)
        // A scope holding only a Job has no interceptor, which this kind reports as a
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { UpdateCheckTask(block as Any, null, 5).invoke(CoroutineScope(Job()), null) }
    }

    @Test
    fun stateComparisonIsByIdentity() {
        val state = ReadExceptionState(IOException())
        // Kind 6 returns true only for the same ReadExceptionState instance. A new one with an
        // equal-looking cause gives false, and a DataState gives false even against itself.
        assertEquals(true, UpdateCheckTask(state, null, 6).invoke(state, null))
        assertEquals(false, UpdateCheckTask(state, null, 6).invoke(ReadExceptionState(IOException()), null))
        val data = DataState("d")
        assertEquals(false, UpdateCheckTask(data, null, 6).invoke(data, null))
    }

    @Test
    fun actorWorkerConsumesEveryQueuedMessage(): Unit = runBlocking {
        val got = mutableListOf<Any?>()
        // Each offered message goes to the handler, in order, on coroutines launched in this
        // runBlocking scope.
        val actor = SimpleActor(this) { got += it }
        listOf(1, 2, 3).forEach(actor::offer)
        // Joining the scope's children waits until the queue has been drained.
        coroutineContext.job.children.forEach { it.join() }
        assertEquals(listOf<Any?>(1, 2, 3), got)
        // pendingCount returns to 0 once every message has been handled.
        assertEquals(0, actor.pendingCount.get())
        // Running the worker again with nothing pending fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { runActorWorker(actor) } }
    }

    @Test
    fun stateMachineHandlesReadsAndUpdatesPerState(): Unit = runBlocking {
        var reads = 0
        var failing = true
        // The reader counts its calls. It throws while failing is set and otherwise returns "d"
        // followed by the count.
        val machine = StateMachine { reads++; if (failing) throw IOException("read") else "d$reads" }
        // A first read with no prior state fails and leaves a ReadExceptionState.
        handleStoreEvent(machine, ReadEvent(null))
        val failed = machine.stateFlow.value as ReadExceptionState
        // A read event that names a state other than the current one does not read: the count
        // stays at 1.
        handleStoreEvent(machine, ReadEvent(EmptyState))
        assertEquals(1, reads)
        failing = false
        // Across these two events exactly one more read happens, so the data ends as d2.
        handleStoreEvent(machine, ReadEvent(failed))
        handleStoreEvent(machine, ReadEvent(null))
        assertEquals(2, reads)
        assertEquals("d2", (machine.stateFlow.value as DataState).value)
        // The update maps the current data, and ack completes with the new value.
        val update = UpdateEvent({ "$it+u" })
        handleStoreEvent(machine, update)
        assertEquals("d2+u", update.ack.await())
        // After close the state is final, so a read event throws with the message below.
        machine.close(IOException("closed"))
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { handleStoreEvent(machine, ReadEvent(null)) } }
        assertEquals("Can't read in final state.", e.message)
    }

    @Test
    fun subscriptionUpdateOperation() {
        // Ids are the app id, a local user id and a local subscription id. canStartExecute stays
        // false while either of the two local ids is untranslated.
        val op = SubscriptionUpdateModel("app", "local-1", "local-2", SubscriptionType.PUSH, true, "addr", SubscriptionStatus.SUBSCRIBED)
        assertEquals(ModelComparisonType.ALTER, op.groupComparisonType)
        assertEquals("app.User.local-1", op.createComparisonKey)
        assertEquals("app.User.local-1.Subscription.local-2", op.modifyComparisonKey)
        assertFalse(op.canStartExecute)
        op.translateIds(mapOf("local-1" to "os1"))
        assertFalse(op.canStartExecute)
        op.translateIds(mapOf("local-2" to "sub2", "app" to "x"))
        assertTrue(op.canStartExecute)
        // The app id is not translated even when the map contains it, and applyToRecordId follows
        // the subscription id.
        assertEquals(listOf("app", "os1", "sub2", "sub2"), listOf(op.appId, op.onesignalId, op.subscriptionId, op.applyToRecordId))
    }

    private class Factory(val type: Class<*>, val builder: MessageBuilder) : MessageFactory {
        /**
         * Each test factory supports exactly one type, matched by equality.
         */
        override fun supports(messageType: Class<*>?) = messageType == type
        override fun getFactory(messageType: Class<*>?) = builder
    }

    @Test
    fun factoryRegistryUsesTheFirstSupportingFactory() {
        val first = MessageBuilder { 1 }
        val registry = FactoryRegistry()
        // Two factories support String, and the first one in the array must be chosen.
        registry.factories = arrayOf(Factory(String::class.java, first), Factory(String::class.java, MessageBuilder { 2 }), Factory(Int::class.java, MessageBuilder { 3 }))
        assertSame(first, registry.getFactory(String::class.java))
        assertTrue(registry.supports(Int::class.java))
        assertFalse(registry.supports(Any::class.java))
        // A type no factory supports throws, with the class name in the message.
        val e = assertThrows(UnsupportedOperationException::class.java) { registry.getFactory(Any::class.java) }
        assertEquals("No factory is available for message type: java.lang.Object", e.message)
    }

    @Test
    fun defaultMessageCopiesItsBase() {
        val base = MessageBase().apply { add("a", 1) }
        // The copy takes the base's entries when it is built. Entries added to the base later do
        // not reach it.
        val copy = DefaultMessage(base)
        base.add("b", 2)
        assertEquals(1, copy.find("a"))
        assertNull(copy.find("b"))
        // A message built without a base starts empty.
        assertNull(DefaultMessage().find("a"))
    }

    @Test
    fun collectResultsCompletesTheMetChecks(): Unit = runBlocking {
        // Three checks, of which the middle one is not met.
        val checks = listOf(ResultCheck { true }, ResultCheck { false }, ResultCheck { true })
        val results = ArrayList<ResultEntry>()
        // collectResults returns its first argument and adds one entry per met check, here two.
        assertEquals("r", collectResults("r", checks, results))
        assertEquals(listOf(ResultEntry(1, null), ResultEntry(1, null)), results)
        // Only the met checks have their done completed.
        assertEquals(listOf(true, false, true), checks.map { it.done.isCompleted })
    }
}
