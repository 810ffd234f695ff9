package unnamed

import android.os.Handler
import com.airbnb.lottie.parser.moshi.JsonReader
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CompletableDeferred

/** Reads an animation point (Lottie's value parser, which is package-private there). */
interface PointReader {
    fun readPoint(jsonReader: JsonReader, scale: Float): Any
}

/** Where events of a [Listener] go. */
interface EventSink

/** Told of events; reports whether it wants them for a sink. */
interface Listener {
    fun onEvent(eventSink: EventSink?, flag: Boolean)
    fun isEnabled(eventSink: EventSink?): Boolean
}

/** Gives the default value of a pair of keys, or null when there is none. */
interface DefaultLookup {
    fun lookupDefault(first: String, second: String): String?
}

/** Reads a task's result; as a Task continuation it hands that result on. */
interface TaskResultReader : Continuation<Any?, Any?> {
    fun readResult(task: Task<*>): Any?

    override fun then(task: Task<Any?>): Any? = readResult(task)
}

/**
 * A TLS cipher suite known by its Java name. okhttp's CipherSuite keeps its name registry and
 * constructor private, so the registry [INSTANCES] of these suites lives here.
 */
class CipherSuite(@JvmField val javaName: String) {
    override fun toString(): String = javaName

    companion object {
        @JvmField
        val INSTANCES: MutableMap<String, CipherSuite> = HashMap()
    }
}

/** Hex digits (okio keeps its digit helper private). */
object HexUtils {
    @JvmStatic
    fun hexDigitValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}

/** The branch number of each PreferenceValue.ValueCase (by ordinal) in ValueKind.readPreferences. */
object ValueCaseMappings {
    @JvmField
    val mapping: IntArray = IntArray(PreferenceValue.ValueCase.values().size).also {
        it[PreferenceValue.ValueCase.BOOLEAN.ordinal] = 1
        it[PreferenceValue.ValueCase.FLOAT.ordinal] = 2
        it[PreferenceValue.ValueCase.DOUBLE.ordinal] = 3
        it[PreferenceValue.ValueCase.INTEGER.ordinal] = 4
        it[PreferenceValue.ValueCase.LONG.ordinal] = 5
        it[PreferenceValue.ValueCase.STRING.ordinal] = 6
        it[PreferenceValue.ValueCase.STRING_SET.ordinal] = 7
        it[PreferenceValue.ValueCase.VALUE_NOT_SET.ordinal] = 8
    }
}

object EnumOrdinals {
    @JvmStatic
    fun ordinal(value: Enum<*>): Int = value.ordinal
}

/** Holds the Handler that delayed runnables are posted to. */
class HandlerHolder(@JvmField val handler: Handler)

/** A pending check: [evaluate] tells whether it is met; [complete] marks it handled. */
class ResultCheck(private val condition: () -> Boolean) {
    @JvmField
    val done: CompletableDeferred<Unit> = CompletableDeferred()

    fun evaluate(): Boolean = !done.isCompleted && condition()

    fun complete() {
        done.complete(Unit)
    }
}

/** One collected result: its code and value. */
data class ResultEntry(val code: Int, val value: Any?)

/** Thrown when a call that never returns normally (a Nothing-returning collect) returned. */
class NothingValueException(@JvmField val kind: Int) : RuntimeException("A call that never returns normally returned")
