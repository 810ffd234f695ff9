// Stands in for Jetpack DataStore (not served): the preferences proto (PreferenceMap, Value,
// StringSet on protobuf's wire format), mutable preferences, their keys and key-value pairs,
// the corruption exception, the serializer marker, the single-process store's message actor and
// its state machine with its states and messages.
package unnamed

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Marks DataStore serializers. */
interface PreferencesSerializer

/** A proto message that writes its own fields. */
abstract class ProtoMessage {
    abstract fun writeTo(out: CodedOutputStream)

    val serializedSize: Int
        get() {
            val bytes = ByteArrayOutputStream()
            val out = CodedOutputStream.newInstance(bytes)
            writeTo(out)
            out.flush()
            return bytes.size()
        }

    internal fun writeNested(out: CodedOutputStream, field: Int) {
        out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED)
        out.writeUInt32NoTag(serializedSize)
        writeTo(out)
    }
}

/**
 * Builds a message in [instance]. [clear] is the builder's copy-on-write: once [build] has handed
 * the instance over, the builder goes on with a [copy] of it, so the built message stays as it was.
 */
class ProtoBuilder<T : ProtoMessage>(factory: () -> T, private val copy: (T) -> T) {
    var instance: T = factory()
        private set
    private var built = false

    fun clear(): ProtoBuilder<T> {
        if (built) {
            instance = copy(instance)
            built = false
        }
        return this
    }

    fun build(): T {
        built = true
        return instance
    }
}

/** The wire tag of [field] with [wireType]. */
internal fun tag(field: Int, wireType: Int): Int = (field shl 3) or wireType

/** Reads one length-delimited nested message with [field] for each tag. */
internal inline fun readNested(input: CodedInputStream, field: (Int) -> Unit) {
    val limit = input.pushLimit(input.readRawVarint32())
    while (true) {
        val tag = input.readTag()
        if (tag == 0) break
        field(tag)
    }
    input.popLimit(limit)
}

/** The stored preferences: name to value. */
class PreferencesProto : ProtoMessage() {
    val mutablePreferencesMap: MutableMap<String, PreferenceValue> = LinkedHashMap()

    val preferencesMap: Map<String, PreferenceValue>
        get() = Collections.unmodifiableMap(mutablePreferencesMap)

    override fun writeTo(out: CodedOutputStream) {
        for ((name, value) in mutablePreferencesMap) {
            val valueSize = value.serializedSize
            out.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED)
            out.writeUInt32NoTag(
                CodedOutputStream.computeStringSize(1, name) + CodedOutputStream.computeTagSize(2) +
                    CodedOutputStream.computeUInt32SizeNoTag(valueSize) + valueSize
            )
            out.writeString(1, name)
            value.writeNested(out, 2)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): ProtoBuilder<PreferencesProto> =
            ProtoBuilder(::PreferencesProto) { PreferencesProto().apply { mutablePreferencesMap.putAll(it.mutablePreferencesMap) } }

        @JvmStatic
        fun parseFrom(stream: InputStream): PreferencesProto {
            val input = CodedInputStream.newInstance(stream)
            val proto = PreferencesProto()
            while (true) {
                val tag = input.readTag()
                if (tag == 0) break
                if (tag != tag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    if (!input.skipField(tag)) break
                    continue
                }
                var name = ""
                var value = PreferenceValue()
                readNested(input) { t ->
                    when (t) {
                        tag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED) -> name = input.readString()
                        tag(2, WireFormat.WIRETYPE_LENGTH_DELIMITED) -> value = PreferenceValue.parse(input)
                        else -> input.skipField(t)
                    }
                }
                proto.mutablePreferencesMap[name] = value
            }
            return proto
        }
    }
}

/** One preference value: a oneof of the supported types. */
class PreferenceValue : ProtoMessage() {
    enum class ValueCase { BOOLEAN, FLOAT, INTEGER, LONG, STRING, STRING_SET, DOUBLE, VALUE_NOT_SET }

    var valueCase: ValueCase = ValueCase.VALUE_NOT_SET
        private set
    private var value: Any? = null

    private fun put(case: ValueCase, v: Any) {
        valueCase = case
        value = v
    }

    var boolean: Boolean
        get() = value as? Boolean ?: false
        set(v) = put(ValueCase.BOOLEAN, v)
    var float: Float
        get() = value as? Float ?: 0f
        set(v) = put(ValueCase.FLOAT, v)
    var double: Double
        get() = value as? Double ?: 0.0
        set(v) = put(ValueCase.DOUBLE, v)
    var integer: Int
        get() = value as? Int ?: 0
        set(v) = put(ValueCase.INTEGER, v)
    var long: Long
        get() = value as? Long ?: 0L
        set(v) = put(ValueCase.LONG, v)
    var string: String
        get() = value as? String ?: ""
        set(v) = put(ValueCase.STRING, v)
    val stringSet: StringSet
        get() = value as? StringSet ?: StringSet()

    fun setStringSet(v: StringSet) = put(ValueCase.STRING_SET, v)

    override fun writeTo(out: CodedOutputStream) {
        when (valueCase) {
            ValueCase.BOOLEAN -> out.writeBool(1, boolean)
            ValueCase.FLOAT -> out.writeFloat(2, float)
            ValueCase.INTEGER -> out.writeInt32(3, integer)
            ValueCase.LONG -> out.writeInt64(4, long)
            ValueCase.STRING -> out.writeString(5, string)
            ValueCase.STRING_SET -> stringSet.writeNested(out, 6)
            ValueCase.DOUBLE -> out.writeDouble(7, double)
            ValueCase.VALUE_NOT_SET -> Unit
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): ProtoBuilder<PreferenceValue> =
            ProtoBuilder(::PreferenceValue) { PreferenceValue().apply { valueCase = it.valueCase; value = it.value } }

        internal fun parse(input: CodedInputStream): PreferenceValue {
            val v = PreferenceValue()
            readNested(input) { tag ->
                when (tag) {
                    tag(1, WireFormat.WIRETYPE_VARINT) -> v.boolean = input.readBool()
                    tag(2, WireFormat.WIRETYPE_FIXED32) -> v.float = input.readFloat()
                    tag(3, WireFormat.WIRETYPE_VARINT) -> v.integer = input.readInt32()
                    tag(4, WireFormat.WIRETYPE_VARINT) -> v.long = input.readInt64()
                    tag(5, WireFormat.WIRETYPE_LENGTH_DELIMITED) -> v.string = input.readString()
                    tag(6, WireFormat.WIRETYPE_LENGTH_DELIMITED) -> v.setStringSet(StringSet.parse(input))
                    tag(7, WireFormat.WIRETYPE_FIXED64) -> v.double = input.readDouble()
                    else -> input.skipField(tag)
                }
            }
            return v
        }
    }
}

/** A set of strings. */
class StringSet : ProtoMessage() {
    private val strings = ArrayList<String>()

    val stringsList: List<String>
        get() = Collections.unmodifiableList(strings)

    fun setStrings(values: Set<String>) {
        strings.clear()
        strings.addAll(values)
    }

    override fun writeTo(out: CodedOutputStream) {
        for (s in strings) out.writeString(1, s)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): ProtoBuilder<StringSet> = ProtoBuilder(::StringSet) { StringSet().apply { strings.addAll(it.strings) } }

        internal fun parse(input: CodedInputStream): StringSet {
            val set = StringSet()
            readNested(input) { tag ->
                if (tag == tag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED)) set.strings.add(input.readString())
                else input.skipField(tag)
            }
            return set
        }
    }
}

/** A preference's key. */
data class PreferenceKey(val name: String)

/** A key and value given when preferences are built (none here). */
class PreferenceFilter

/** Preferences read from or written to the store; frozen ones can't be changed. */
class PreferencesMap(private val map: MutableMap<PreferenceKey, Any>, startFrozen: Boolean) {
    constructor(startFrozen: Boolean) : this(LinkedHashMap(), startFrozen)

    @JvmField
    val frozen = AtomicBoolean(startFrozen)

    val values: Map<PreferenceKey, Any>
        get() = map

    fun put(key: PreferenceKey, value: Any) {
        check(!frozen.get()) { "Do mutate preferences once returned to DataStore." }
        map[key] = if (value is Set<*>) Collections.unmodifiableSet(value.toSet()) else value
    }
}

/** The stored data could not be read. */
class PreferencesException(message: String, cause: Throwable?) : IOException(message, cause)

/**
 * The store's message actor: [offer] queues a message and, when none was pending, starts a worker
 * in [scope] that hands each queued message to [consumer].
 */
class SimpleActor(@JvmField val scope: CoroutineScope, @JvmField val consumer: suspend (Any?) -> Unit) {
    @JvmField
    val pendingCount = AtomicInteger(0)

    @JvmField
    val queue = Channel<Any?>(Channel.UNLIMITED)

    fun offer(message: Any?) {
        check(queue.trySend(message).isSuccess) { "Channel was closed normally" }
        if (pendingCount.getAndIncrement() == 0) {
            scope.launch { runActorWorker(this@SimpleActor) }
        }
    }
}

/** The store's state. */
sealed class State

/** No read yet. */
object EmptyState : State()

/** Data read: [value]. */
class DataState(@JvmField val value: Any?) : State()

/** The last read failed with [error]. */
class ReadExceptionState(@JvmField val error: Throwable) : State()

/** The store is closed. */
class FinalState(@JvmField val cause: Throwable) : State()

/** A message to the store. */
sealed class Event

/** Read request; [target] is the state the reader last saw. */
class ReadEvent(@JvmField val target: State?) : Event()

/** Update request: [transform] maps the current data; [ack] gets the new data or the failure. */
class UpdateEvent(
    @JvmField val transform: suspend (Any?) -> Any?,
    @JvmField val ack: CompletableDeferred<Any?> = CompletableDeferred()
) : Event()

/** The store's state machine: reads with [read] and applies updates. */
class StateMachine(private val read: suspend () -> Any?) {
    private val state = MutableStateFlow<State>(EmptyState)

    val stateFlow: StateFlow<State>
        get() = state

    /** Reads the data; a failure becomes a ReadExceptionState. */
    suspend fun readData() {
        state.value = try {
            DataState(read())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            ReadExceptionState(e)
        }
    }

    /** Applies an update to the data (reading it first when not read yet) and answers its ack. */
    suspend fun handleUpdate(event: UpdateEvent) {
        event.ack.completeWith(runCatching {
            if (state.value !is DataState && state.value !is FinalState) readData()
            when (val current = state.value) {
                is DataState -> event.transform(current.value).also { state.value = DataState(it) }
                is ReadExceptionState -> throw current.error
                is FinalState -> throw current.cause
                EmptyState -> error("Data not read")
            }
        })
    }

    fun close(cause: Throwable) {
        state.value = FinalState(cause)
    }
}
