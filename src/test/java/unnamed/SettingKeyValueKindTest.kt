/*
 * Tests the code-switched SettingKey and ValueKind helpers by calling them under Robolectric and
 * checking what they return or log. The tests cover the cipher-suite cache, Lottie point reading,
 * executor lookup from a component container, the flag each code reads, log formatting, the
 * preference serializer's round trip and its rejections, hex and UTF-8 byte strings, and the
 * reading of task results. The flag holders and the cipher-suite cache are static objects that
 * these tests change. ShadowLog collects the log entries that several assertions read back by tag.
 */
package unnamed

import android.os.Bundle
import android.util.Log
import com.airbnb.lottie.parser.moshi.JsonReader
import com.airbnb.lottie.value.ScaleXY
import com.google.android.gms.tasks.Tasks
import com.google.protobuf.InvalidProtocolBufferException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Executor
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric provides Bundle and the Android logging that ShadowLog captures.
 */
@RunWith(RobolectricTestRunner::class)
class SettingKeyValueKindTest {

    @Test
    fun cipherSuitesAreCachedUnderEitherPrefix() {
        val key = SettingKey.SETTING_ONE
        // A TLS_ or SSL_ name is found under either prefix, so SSL_TEST_A returns the TLS_TEST_A
        // suite and the reverse holds for TEST_B. A name with neither prefix is cached only under
        // itself.
        val tls = key.getOrCreateSuite("TLS_TEST_A")
        assertEquals("TLS_TEST_A", tls.javaName)
        assertSame(tls, key.getOrCreateSuite("TLS_TEST_A"))
        assertSame(tls, key.getOrCreateSuite("SSL_TEST_A"))
        val ssl = key.getOrCreateSuite("SSL_TEST_B")
        assertSame(ssl, key.getOrCreateSuite("TLS_TEST_B"))
        val plain = key.getOrCreateSuite("TEST_C")
        assertSame(plain, key.getOrCreateSuite("TEST_C"))
        // newCipherSuite makes a new instance, and from then on that instance is the one cached
        // for the name.
        val fresh = SettingKey.newCipherSuite("TLS_TEST_A")
        assertNotSame(tls, fresh)
        assertSame(fresh, key.getOrCreateSuite("TLS_TEST_A"))
    }

    @Test
    fun readPointScalesPercentagesAndSkipsExtras() {
        // Values are percentages times the scale: 50 / 100 × 2 = 1 and 25 / 100 × 2 = 0.5. The
        // extra 7 and 8 are skipped, and the whole array is consumed.
        val array = JsonReader.of(Buffer().writeUtf8("[50, 25, 7, 8]"))
        val p = SettingKey.SETTING_ONE.readPoint(array, 2f) as ScaleXY
        assertEquals(1f, p.scaleX, 0f)
        assertEquals(0.5f, p.scaleY, 0f)
        assertEquals(JsonReader.Token.END_DOCUMENT, array.peek())
        // Here the caller has already opened the array. readPoint reads 10 and 20 (0.1 and 0.2 at
        // scale 1) and skips 30, but leaves the closing bracket for the caller.
        val bare = JsonReader.of(Buffer().writeUtf8("[10, 20, 30]"))
        bare.beginArray()
        val q = SettingKey.SETTING_ONE.readPoint(bare, 1f) as ScaleXY
        assertEquals(0.1f, q.scaleX, 1e-6f)
        assertEquals(0.2f, q.scaleY, 1e-6f)
        bare.endArray()
        assertEquals(JsonReader.Token.END_DOCUMENT, bare.peek())
    }

    @Test
    fun executorsComeFromTheContainerByQualifier() {
        // Two distinct executors let assertSame tell which qualifier each key asked for.
        val blocking = Executor { it.run() }
        val lite = Executor { it.run() }
        // The container answers only the two qualified Executor keys and gives null for any other
        // key.
        val container = ComponentContainer {
            when (it) {
                ComponentKey(BlockingExecutorKey::class.java, Executor::class.java) -> blocking
                ComponentKey(LiteExecutorKey::class.java, Executor::class.java) -> lite
                else -> null
            }
        }
        // The providers return a dispatcher that wraps the executor, so the executor is taken out
        // of it to compare identity.
        fun exec(d: Any) = (d as ExecutorCoroutineDispatcher).executor
        // SETTING_TWO and KIND_2 take the blocking executor, while SETTING_SEVEN and KIND_3 take
        // the lite one.
        assertSame(blocking, exec(SettingKey.SETTING_TWO.provideExecutor(container)))
        assertSame(lite, exec(SettingKey.SETTING_SEVEN.provideExecutor(container)))
        assertSame(blocking, exec(ValueKind.KIND_2.getExecutor(container)))
        assertSame(lite, exec(ValueKind.KIND_3.getExecutor(container)))
    }

    /** Sets each flag and checks the value read for its code: Long, Long narrowed to Int, String, Boolean. */
    private fun checkFlags(read: (Int) -> Any, longs: Map<Int, Flag>, narrowed: Map<Int, Flag>, strings: Map<Int, Flag>, bools: Map<Int, Flag>) {
        // 1L shl 32 plus the code lies above Int range; for code 8 that is 4294967304. A Long read
        // must return it unchanged.
        for ((code, flag) in longs) {
            flag.value = (1L shl 32) + code
            assertEquals((1L shl 32) + code, read(code))
        }
        // A narrowed read keeps only the low 32 bits, so (1L shl 32) + 9 reads as 9, and the bare
        // code is expected.
        for ((code, flag) in narrowed) {
            flag.value = (1L shl 32) + code
            assertEquals(code, read(code))
        }
        for ((code, flag) in strings) {
            flag.value = "s$code"
            assertEquals("s$code", read(code))
        }
        // Both true and false are set, so a read stuck on one value fails.
        for ((code, flag) in bools) for (v in listOf(true, false)) {
            flag.value = v
            assertEquals(v, read(code))
        }
    }

    @Test
    fun settingKeyResolvesTheFlagOfEachCode() {
        val l = LongFlags
        // Codes 1 and 26 both read BooleanSettingKeyJ.flag.
        checkFlags(
            { SettingKey(it.toByte()).resolveValue() },
            mapOf(8 to l.forSettingEight, 10 to l.forSettingTen),
            mapOf(7 to l.forSettingSeven, 9 to l.forSettingNine, 11 to l.forSettingEleven, 12 to l.forSettingTwelve,
                13 to l.forSettingThirteen, 18 to l.forSettingEighteen, 22 to l.forSettingTwentyTwo),
            mapOf(14 to l.forSettingFourteen),
            mapOf(15 to BooleanSettingKeyA.flag, 16 to BooleanFlagsB.flag, 17 to BooleanSettingKeyC.flag,
                19 to BooleanSettingKeyD.flag, 20 to BooleanSettingKeyE.flag, 21 to BooleanSettingKeyF.flag,
                23 to BooleanFlagsG.flag, 24 to BooleanSettingKeyH.flag, 25 to BooleanFlagsH.flag,
                1 to BooleanSettingKeyJ.flag, 26 to BooleanSettingKeyJ.flag)
        )
        // SETTING_ONE gives no default for this pair and reports disabled for a null sink.
        assertNull(SettingKey.SETTING_ONE.lookupDefault("a", "b"))
        assertFalse(SettingKey.SETTING_ONE.isEnabled(null))
    }

    @Test
    fun valueKindReadsTheFlagOfEachKind() {
        val l = LongFlags
        // Codes 2 and 27 both read BooleanFlagsH.flag26.
        checkFlags(
            { ValueKind(it.toByte()).getValue() },
            mapOf(7 to l.flag7, 8 to l.flag8, 9 to l.flag9, 13 to l.flag13),
            mapOf(10 to l.flag10, 12 to ConfigFlags.flag12, 14 to l.flag14, 20 to l.flag20),
            mapOf(11 to ConfigFlags.flag11, 15 to l.flag15),
            mapOf(16 to BooleanFlagsA.flag16, 17 to BooleanFlagsB.flag17, 18 to BooleanFlagsC.flag18,
                19 to BooleanFlagsD.flag19, 21 to BooleanFlagsE.flag21, 22 to BooleanFlagsF.flag22,
                23 to BooleanFlagsG.flag23, 24 to BooleanFlagsG.flag24, 25 to BooleanFlagsH.flag25,
                2 to BooleanFlagsH.flag26, 27 to BooleanFlagsH.flag26)
        )
    }

    @Test
    fun logCallsFormatAndLogUnderTheSecondPart() {
        // The format is [WEB][first][second][third] message. The second part is also the log tag,
        // so all three entries are found under "tag".
        assertEquals("[WEB][a][tag][c] msg", ValueKind.formatMessage("a", "tag", "c", "msg"))
        val e = IllegalStateException("x")
        ValueKind.logInfo("a", "tag", "c", "i")
        ValueKind.logWarning("a", "tag", "c", "w", e)
        ValueKind.logError("a", "tag", "c", "e", null)
        // The entries are compared in order by level, text and throwable. Only the warning carries
        // e, because the error was given null.
        val logs = ShadowLog.getLogsForTag("tag").map { Triple(it.type, it.msg, it.throwable) }
        assertEquals(
            listOf(Triple(Log.INFO, "[WEB][a][tag][c] i", null), Triple(Log.WARN, "[WEB][a][tag][c] w", e), Triple(Log.ERROR, "[WEB][a][tag][c] e", null)),
            logs
        )
    }

    /**
     * readPreferences takes a FileInputStream, so the bytes are put in a temporary file that is
     * deleted on exit.
     */
    private fun fileOf(bytes: ByteArray) = File.createTempFile("prefs", ".pb").apply { deleteOnExit(); writeBytes(bytes) }

    @Test
    fun preferencesRoundTripEveryType() {
        // There is one key per supported type, including a Long above Int range and a string set.
        val all = mapOf("b" to true, "f" to 1.5f, "d" to 2.25, "i" to -7, "l" to (1L shl 40), "s" to "x", "set" to setOf("a", "b"))
        val prefs = PreferencesMap(false)
        all.forEach { (k, v) -> prefs.put(PreferenceKey(k), v) }
        val out = ByteArrayOutputStream()
        // A successful write returns Unit, and a failed one returns null, as the next test shows.
        assertEquals(Unit, ValueKind.writePreferences(prefs, out))
        val read = ValueKind.readPreferences(FileInputStream(fileOf(out.toByteArray())))!!
        assertEquals(all.mapKeys { PreferenceKey(it.key) }, read.values)
        // A map that was read back comes back frozen.
        assertTrue(read.frozen.get())
    }

    @Test
    fun preferencesRejectBadInput() {
        fun read(vararg b: Int) = ValueKind.readPreferences(FileInputStream(fileOf(ByteArray(b.size) { b[it].toByte() })))
        // Input that ends partway through an entry fails to parse. The protobuf error is wrapped
        // as the cause.
        val truncated = assertThrows(PreferencesException::class.java) { read(0x0A, 0x05, 0x0A) }
        assertTrue(truncated.cause is InvalidProtocolBufferException)
        // A complete entry whose value has no case set is rejected with this message.
        val notSet = assertThrows(PreferencesException::class.java) { read(0x0A, 0x05, 0x0A, 0x01, 'k'.code, 0x12, 0x00) }
        assertEquals("Value not set.", notSet.message)
        // A list is not a supported value type. The write returns null, writes nothing and logs
        // the class name under ErrorReporter.
        val bad = PreferencesMap(false).apply { put(PreferenceKey("x"), listOf(1)) }
        val out = ByteArrayOutputStream()
        assertNull(ValueKind.writePreferences(bad, out))
        assertEquals(0, out.size())
        assertEquals(listOf(1).javaClass.name + "PreferencesSerializer does not support type: ", ShadowLog.getLogsForTag("ErrorReporter").last().msg)
    }

    @Test
    fun hexAndUtf8ByteStrings() {
        // Each pair of hex digits, in either case, makes one signed byte: 1f is 31, FF is -1 and
        // 00 is 0.
        assertArrayEquals(byteArrayOf(31, -1, 0), ValueKind.hexToBytes("1fFF00")!!.toByteArray())
        // An odd length gives null and a log entry, while a non-hex digit throws instead.
        assertNull(ValueKind.hexToBytes("abc"))
        assertEquals("Unexpected hex string: abc", ShadowLog.getLogsForTag("ErrorReporter").last().msg)
        assertThrows(IllegalArgumentException::class.java) { ValueKind.hexToBytes("zz") }
        val s = ValueKind.wrapUtf8String("héllo")
        // é takes two bytes in UTF-8, so five characters make six bytes.
        assertEquals(6, s.size)
        assertEquals("héllo", s.utf8())
    }

    @Test
    fun readResultGivesTheBundleOrServiceNotAvailable() {
        val bundle = Bundle()
        // A successful task yields its Bundle as it is. A failed one becomes an IOException with
        // the message SERVICE_NOT_AVAILABLE and the task's exception as its cause.
        assertSame(bundle, ValueKind.KIND_1.readResult(Tasks.forResult(bundle)))
        val cause = RuntimeException("down")
        val e = assertThrows(IOException::class.java) { ValueKind.KIND_1.readResult(Tasks.forException<Bundle>(cause)) }
        assertEquals("SERVICE_NOT_AVAILABLE", e.message)
        assertSame(cause, e.cause)
    }
}
