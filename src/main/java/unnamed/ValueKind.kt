/*
 * ValueKind is one class whose fixed byte kind selects behaviour: getValue reads a feature flag
 * from one of several holder groups, and getExecutor wraps one of two container executors as a
 * coroutine dispatcher. readResult ignores the kind and turns a finished Play services Task into a
 * Bundle or an IOException. The companion holds preset instances and static helpers: logcat
 * logging with a bracketed prefix, UTF-8 and hex conversion to okio ByteString, and reading and
 * writing preferences through a protobuf message. The preset instances and their kind bytes are
 * the only shared state, and none of them change after construction.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import kotlinx.coroutines.asCoroutineDispatcher
import okio.ByteString
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Executor

/**
 * The kind byte is set at construction and never changes, so the same instance always takes the
 * same branch in getValue and getExecutor.
 */
class ValueKind(@JvmField val kind: Byte) : ComponentRuntime, PreferencesSerializer, TaskResultReader {

    // Reads the flag selected by kind; kinds without a case of their own fall back to the last flag.
    override fun getValue(): Any = when (kind) {
        // In every branch, the evaluations of FeatureRegistry.registry and holder.get() are
        // statements whose values are discarded. Only the last expression becomes the result, and
        // a flag value of a different type fails its cast with ClassCastException.
        7.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            LongFlags.flag7.value as Long
        }

        8.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            LongFlags.flag8.value as Long
        }

        9.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            LongFlags.flag9.value as Long
        }

        // toInt keeps only the low 32 bits of the Long, so a flag value of 4294967297 comes back
        // as 1.
        10.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            (LongFlags.flag10.value as Long).toInt()
        }

        // Kinds 11 and 12 read from the ConfigFlags group, while kinds 7 to 10, 13 to 15 and 20
        // read from LongFlags.
        11.toByte() -> {
            FeatureRegistry.registry
            ConfigFlagsHolder.holder.get()
            ConfigFlags.flag11.value as String
        }

        12.toByte() -> {
            FeatureRegistry.registry
            ConfigFlagsHolder.holder.get()
            (ConfigFlags.flag12.value as Long).toInt()
        }

        13.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            LongFlags.flag13.value as Long
        }

        14.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            (LongFlags.flag14.value as Long).toInt()
        }

        // Kind 15 is read from the LongFlags group but cast to String, so it returns a String, not
        // a Long.
        15.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            LongFlags.flag15.value as String
        }

        // Kinds 16 to 25 each return a Boolean, and most have their own holder group.
        16.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderA.holder.get()
            BooleanFlagsA.flag16.value as Boolean
        }

        17.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderB.holder.get()
            BooleanFlagsB.flag17.value as Boolean
        }

        18.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderC.holder.get()
            BooleanFlagsC.flag18.value as Boolean
        }

        19.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderD.holder.get()
            BooleanFlagsD.flag19.value as Boolean
        }

        20.toByte() -> {
            FeatureRegistry.registry
            LongFlagsHolder.holder.get()
            (LongFlags.flag20.value as Long).toInt()
        }

        21.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderE.holder.get()
            BooleanFlagsE.flag21.value as Boolean
        }

        22.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderF.holder.get()
            BooleanFlagsF.flag22.value as Boolean
        }

        23.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderG.holder.get()
            BooleanFlagsG.flag23.value as Boolean
        }

        // Kind 24 uses the same G holder as kind 23 but reads flag24 instead of flag23.
        24.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderG.holder.get()
            BooleanFlagsG.flag24.value as Boolean
        }

        25.toByte() -> {
            FeatureRegistry.registry
            BooleanFlagsHolderH.holder.get()
            BooleanFlagsH.flag25.value as Boolean
        }

        else -> {
            // The preset kinds 1 to 4, 26 and 27 all end up here and read flag26 from the H group,
            // which kind 25 also uses.
            FeatureRegistry.registry
            BooleanFlagsHolderH.holder.get()
            BooleanFlagsH.flag26.value as Boolean
        }
    }

    /**
     * Only kind 2 looks up the executor keyed by BlockingExecutorKey, and every other kind uses
     * the LiteExecutorKey one. In both cases the component fetched from the container is cast to
     * Executor, then wrapped so coroutines dispatched on it run through that executor.
     */
    override fun getExecutor(componentContainer: ComponentContainer): Any = when (kind) {
        2.toByte() -> {
            val executor = componentContainer.get(ComponentKey(BlockingExecutorKey::class.java, Executor::class.java))
            (executor as Executor).asCoroutineDispatcher()
        }

        else -> {
            val executor = componentContainer.get(ComponentKey(LiteExecutorKey::class.java, Executor::class.java))
            (executor as Executor).asCoroutineDispatcher()
        }
    }

    /**
     * Presets exist for kinds 1 to 4 and 7 to 27; kinds 5 and 6 have no preset here.
     */
    companion object {
        @JvmField val KIND_1 = ValueKind(1)
        @JvmField val KIND_2 = ValueKind(2)
        @JvmField val KIND_3 = ValueKind(3)
        @JvmField val KIND_4 = ValueKind(4)
        @JvmField val KIND_7 = ValueKind(7)
        @JvmField val KIND_8 = ValueKind(8)
        @JvmField val KIND_9 = ValueKind(9)
        @JvmField val KIND_10 = ValueKind(10)
        @JvmField val KIND_11 = ValueKind(11)
        @JvmField val KIND_12 = ValueKind(12)
        @JvmField val KIND_13 = ValueKind(13)
        @JvmField val KIND_14 = ValueKind(14)
        @JvmField val KIND_15 = ValueKind(15)
        @JvmField val KIND_16 = ValueKind(16)
        @JvmField val KIND_17 = ValueKind(17)
        @JvmField val KIND_18 = ValueKind(18)
        @JvmField val KIND_19 = ValueKind(19)
        @JvmField val KIND_20 = ValueKind(20)
        @JvmField val KIND_21 = ValueKind(21)
        @JvmField val KIND_22 = ValueKind(22)
        @JvmField val KIND_23 = ValueKind(23)
        @JvmField val KIND_24 = ValueKind(24)
        @JvmField val KIND_25 = ValueKind(25)
        @JvmField val KIND_26 = ValueKind(26)
        @JvmField val KIND_27 = ValueKind(27)

        /**
         * Logs at error level, with the tag used both as the logcat tag and as the third bracketed
         * field of the message.
         */
        @JvmStatic
        fun logError(
            sessionId: String,
            tag: String,
            event: String,
            message: String,
            e: Exception?,
        ) {
            if (e != null) {
                // The tag is the second argument in every logging helper, and the exception is passed
                // on only when present.
                Log.e(tag, formatMessage(sessionId, tag, event, message), e)
            } else {
                Log.e(tag, formatMessage(sessionId, tag, event, message))
            }
        }

        /**
         * Each character is encoded as UTF-8 before wrapping, so "é" becomes the two bytes 0xC3
         * 0xA9 and the ByteString size can exceed the string length.
         */
        @JvmStatic
        fun wrapUtf8String(s: String): ByteString {
            val bytes = s.toByteArray(Charsets.UTF_8)
            return ByteString.of(*Objects.requireNonNull(bytes))
        }

        /**
         * The message is assembled from the prefixed pieces, then event, "] " and message, in that
         * order.
         */
        @JvmStatic
        fun formatMessage(
            sessionId: String,
            tag: String,
            event: String,
            message: String,
        ): String = StringBuilder("[WEB][$sessionId][$tag][")
            .append(event)
            .append("] ")
            .append(message)
            .toString()

        @JvmStatic
        fun logInfo(
            sessionId: String,
            tag: String,
            event: String,
            message: String,
        ) {
            // Session "s1", tag "Auth", event "start" and message "ok" are logged as
            // "[WEB][s1][Auth][start] ok".
            Log.i(tag, formatMessage(sessionId, tag, event, message))
        }

        /**
         * Parses one preferences proto from the stream and copies each entry into a PreferencesMap
         * under a PreferenceKey built from the entry's name. A protobuf parse failure is rethrown
         * as PreferencesException with the original exception as its cause.
         */
        @JvmStatic
        fun readPreferences(stream: FileInputStream): PreferencesMap? {
            val preferencesProto = try {
                PreferencesProto.parseFrom(stream)
            } catch (e: InvalidProtocolBufferException) {
                throw PreferencesException("Unable to parse preferences proto.", e)
            }

            val vararg = arrayOfNulls<PreferenceFilter>(0)
            val prefMap = PreferencesMap(/* prioritizeImmutability = */ false)
            val filters = Arrays.copyOf(vararg, 0)

            if (prefMap.frozen.get()) {
                ErrorReporter.reportMisuse("Do mutate preferences once returned to DataStore.")
                return null
            }

            if (filters.isNotEmpty()) {
                filters[0]
                throw NullPointerException()
            }

            // Entries are added in the iteration order of the proto's map, and the final
            // LinkedHashMap keeps that order.
            val m = preferencesProto.preferencesMap

            for ((entryKey, entryValue) in m) {
                val valueCase = entryValue.valueCase

                // A null value case skips the table lookup and fails as "Value case is null"; any
                // other case goes through the mapping, and mapped values outside 1 to 8 end in the
                // default branch.
                when (if (valueCase == null) -1 else ValueCaseMappings.mapping[EnumOrdinals.ordinal(valueCase)]) {
                    -1 -> throw PreferencesException("Value case is null.", null)
                    1  -> prefMap.put(PreferenceKey(entryKey), entryValue.boolean)
                    2  -> prefMap.put(PreferenceKey(entryKey), entryValue.float)
                    3  -> prefMap.put(PreferenceKey(entryKey), entryValue.double)
                    4  -> prefMap.put(PreferenceKey(entryKey), entryValue.integer)
                    5  -> prefMap.put(PreferenceKey(entryKey), entryValue.long)
                    6  -> prefMap.put(PreferenceKey(entryKey), entryValue.string)
                    // The repeated string list becomes a Kotlin Set, so a list of "a", "a", "b" is
                    // stored as the two-element set {a, b}.
                    7  -> prefMap.put(PreferenceKey(entryKey), entryValue.stringSet.stringsList.toSet())
                    // An entry whose value was never set stops the whole read with an exception
                    // instead of being skipped, so one such entry loses every other entry.
                    8  -> throw PreferencesException("Value not set.", null)
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            // The filled values are copied through an unmodifiable view into a new LinkedHashMap
            // and wrapped in a second PreferencesMap created with true, while the first map was
            // filled with false.
            val immutable = Collections.unmodifiableMap(
                prefMap.values,
            )
            val mutableCopy = LinkedHashMap(immutable)

            return PreferencesMap(mutableCopy, true)
        }

        @JvmStatic
        fun logWarning(
            sessionId: String,
            tag: String,
            event: String,
            message: String,
            e: Throwable? = null,
        ) {
            if (e != null) {
                Log.w(tag, formatMessage(sessionId, tag, event, message), e)
            } else {
                Log.w(tag, formatMessage(sessionId, tag, event, message))
            }
        }

        /**
         * The argument must be a PreferencesMap, or the cast throws ClassCastException. Returns
         * Unit after writing, or null when a value has an unsupported type; in that case nothing
         * reaches the stream, because writing starts only after every entry has been converted.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writePreferences(preferences: Any?, stream: OutputStream): Unit? {
            val src = Collections.unmodifiableMap(
                (preferences as PreferencesMap).values,
            )
            val protoBuilder = PreferencesProto.newBuilder()
            val iterator = src.entries.iterator()

            while (iterator.hasNext()) {
                val entry = iterator.next()
                val prefKey = entry.key
                val value = entry.value
                val name = prefKey.name

                // Values are matched by runtime type in this order, and each is stored in its own
                // field of PreferenceValue. A boxed Int matches only the Int branch, never the
                // Long one.
                val valueProto = when (value) {
                    is Boolean -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.boolean = value
                        b.build()
                    }

                    is Float -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.float = value
                        b.build()
                    }

                    is Double -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.double = value
                        b.build()
                    }

                    is Int -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.integer = value
                        b.build()
                    }

                    is Long -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.long = value
                        b.build()
                    }

                    is String -> {
                        val b = PreferenceValue.newBuilder()
                        b.clear()
                        b.instance.string = value
                        b.build()
                    }

                    is Set<*> -> {
                        val b = PreferenceValue.newBuilder()
                        val sb = StringSet.newBuilder()
                        sb.clear()
                        // Elements are assumed to be Strings; the cast itself is unchecked and
                        // does not inspect them.
                        sb.instance.setStrings(value as Set<String>)
                        b.clear()
                        b.instance.setStringSet(sb.build())
                        b.build()
                    }

                    else -> {
                        // A null value matches none of the type checks, so it ends here, and the
                        // !! throws NullPointerException before anything is reported.
                        ErrorReporter.reportMisuse(
                            value!!.javaClass.name + "PreferencesSerializer does not support type: ",
                        )
                        return null
                    }
                }

                protoBuilder.clear()
                // Entries are keyed by the key's name, so two keys with the same name leave only
                // the value put last.
                protoBuilder.instance.mutablePreferencesMap[name] = valueProto
            }

            val proto = protoBuilder.build()
            val size = proto.serializedSize
            // The buffer is capped at 4096 bytes: a 10000-byte message writes through a 4096-byte
            // buffer, and a 300-byte message gets a 300-byte buffer.
            val bufSize = if (size > 4096) 4096 else size

            val writer = CodedOutputStream.newInstance(stream, bufSize)
            proto.writeTo(writer)

            // Bytes still held in the writer's buffer are flushed after writeTo.
            if (writer.totalBytesWritten > 0) {
                writer.flush()
            }
            return Unit
        }

        /**
         * An odd-length string is reported and yields null, while an empty string passes the check
         * and yields an empty ByteString.
         */
        @JvmStatic
        fun hexToBytes(hex: String): ByteString? {
            if (hex.length % 2 != 0) {
                ErrorReporter.reportError("Unexpected hex string: $hex")
                return null
            }

            val len = hex.length / 2
            val data = ByteArray(len)
            for (i in 0 until len) {
                // Character 2i gives the high four bits and character 2i+1 the low four, so digit
                // values 1 and 15 combine to (1 shl 4) + 15 = 31.
                val hi = HexUtils.hexDigitValue(hex[i shl 1])
                val lo = HexUtils.hexDigitValue(hex[(i shl 1) + 1])
                data[i] = ((hi shl 4) + lo).toByte()
            }
            return ByteString.of(*data)
        }
    }

    /**
     * A successful task's result is cast to Bundle. Any other outcome, including a canceled task
     * with no exception, ends in an IOException with the message "SERVICE_NOT_AVAILABLE" and the
     * task's exception as its cause.
     */
    @Throws(IOException::class)
    override fun readResult(task: Task<*>): Any? {
        if (task.isSuccessful) {
            return task.result as Bundle
        }
        // The exception text is only built when debug logging is enabled for the "Rpc" tag.
        if (Log.isLoggable("Rpc", Log.DEBUG)) {
            val s = task.exception.toString()
            // The initial capacity adds 22, the length of "Error making request: ", so the builder
            // does not need to grow.
            Log.d("Rpc", StringBuilder(s.length + 22).append("Error making request: ").append(s).toString())
        }
        throw IOException("SERVICE_NOT_AVAILABLE", task.exception)
    }
}
