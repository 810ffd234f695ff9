/*
 * Each SettingKey wraps a byte code, and most of its interface methods choose their behaviour by
 * that code. resolveValue maps codes 7–25 to one stored flag each and sends every other code to a
 * shared fallback flag. provideExecutor gives code 2 the blocking executor and every other code
 * the lite executor, wrapped as a coroutine dispatcher. readPoint turns a JSON pair of percentages
 * into a scaled ScaleXY. Both cipher-suite methods read and write the shared CipherSuite.INSTANCES
 * map: getOrCreateSuite runs under this instance's lock, while newCipherSuite writes without it
 * and replaces any existing entry.
 */
package unnamed

import com.airbnb.lottie.parser.moshi.JsonReader
import com.airbnb.lottie.value.ScaleXY
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The companion constants cover codes 1 to 26, but the class accepts any byte, and only the
 * when-branches below give a code its meaning.
 */
public class SettingKey(@JvmField public val code: Byte) : ValueProvider<Any>, Listener,
    DefaultLookup, PreferencesSerializer, PointReader {
    // Looks the suite up by name, then by the same name with the TLS_/SSL_ prefix swapped, and caches the result.
    @Synchronized
    public fun getOrCreateSuite(javaName: String): CipherSuite {
        var cipherSuite: CipherSuite?
        val suites = CipherSuite.INSTANCES
        // The first lookup uses the exact name, so a suite already cached under this spelling
        // returns without any string work.
        cipherSuite = suites[javaName]
        if (cipherSuite == null) {
            // substring(4) drops the four-character prefix, so "TLS_X" becomes "SSL_X" and the
            // reverse; a name with neither prefix is looked up a second time unchanged.
            val swappedName = if (javaName.startsWith("TLS_")) {
                "SSL_" + javaName.substring(4)
            } else {
                if (javaName.startsWith("SSL_")) "TLS_" + javaName.substring(4) else javaName
            }
            cipherSuite = suites[swappedName]
            if (cipherSuite == null) {
                // A new suite keeps the caller's spelling, not the swapped one.
                cipherSuite = CipherSuite(javaName)
            }
            // Storing under the requested name means the next call for it hits the first lookup; a
            // suite found under the swapped name is now reachable under both spellings as the same
            // instance.
            suites[javaName] = cipherSuite
        }
        return cipherSuite
    }

    override fun lookupDefault(first: String, second: String): String? {
        // Always null, whatever the arguments.
        return null
    }

    override fun onEvent(eventSink: EventSink?, flag: Boolean) {
    }

    override fun provideExecutor(componentContainer: ComponentContainer): Any {
        // Only code 2 uses the blocking executor; every other code, including ones outside 1-26,
        // gets the lightweight one.
        return when (this.code.toInt()) {
            2 -> {
                // The component is keyed by a qualifier class paired with Executor; the cast
                // throws if the container returns anything that is not an Executor.
                val executor = componentContainer.get(
                    ComponentKey(
                        BlockingExecutorKey::class.java,
                        Executor::class.java
                    )
                )
                (executor as Executor).asCoroutineDispatcher()
            }

            else -> {
                val executor = componentContainer.get(
                    ComponentKey(
                        LiteExecutorKey::class.java,
                        Executor::class.java
                    )
                )
                (executor as Executor).asCoroutineDispatcher()
            }
        }
    }

    // Reads two percentages, given bare or wrapped in an array, and scales them.
    override fun readPoint(jsonReader: JsonReader, scale: Float): Any {
        // The token is peeked rather than consumed, so bare numbers are read straight off the
        // current position.
        val isArray = jsonReader.peek() == JsonReader.Token.BEGIN_ARRAY
        if (isArray) {
            jsonReader.beginArray()
        }
        // For [50, 200] with scale 2, x is 50 / 100 * 2 = 1.0 and y is 200 / 100 * 2 = 4.0.
        val x = jsonReader.nextDouble().toFloat()
        val y = jsonReader.nextDouble().toFloat()
        // Inside an array this drains any extra components, such as a third value, so endArray
        // sees the closing bracket.
        while (jsonReader.hasNext()) {
            jsonReader.skipValue()
        }
        if (isArray) {
            jsonReader.endArray()
        }
        return ScaleXY(x / 100.0f * scale, y / 100.0f * scale)
    }

    override fun resolveValue(): Any {
        // In each branch the earlier expressions are evaluated and their results discarded; only
        // the last expression is returned. The casts throw if a flag holds a different type than
        // the branch expects.
        return when (this.code.toInt()) {
            7 -> {

                FeatureRegistry.features
                // Codes 7, 9, 11, 12, 13, 18 and 22 narrow their Long with toInt(), keeping only
                // the low 32 bits, so 4294967297 becomes 1; codes 8 and 10 return the full Long.
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingSeven.value() as Long).toInt()
            }

            8 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                LongFlags.forSettingEight.value() as Long
            }

            9 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingNine.value() as Long).toInt()
            }

            10 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                LongFlags.forSettingTen.value() as Long
            }

            11 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingEleven.value() as Long).toInt()
            }

            12 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingTwelve.value() as Long).toInt()
            }

            13 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingThirteen.value() as Long).toInt()
            }

            14 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                // Code 14 is the only branch that returns a String.
                LongFlags.forSettingFourteen.value() as String
            }

            15 -> {

                FeatureRegistry.features
                BooleanSettingsA.supplier.get()
                BooleanSettingKeyA.flag.value() as Boolean
            }

            16 -> {

                FeatureRegistry.features
                BooleanFlagsHolderB.supplier.get()
                BooleanFlagsB.flag.value() as Boolean
            }

            17 -> {

                FeatureRegistry.features
                BooleanSettingsC.supplier.get()
                BooleanSettingKeyC.flag.value() as Boolean
            }

            18 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingEighteen.value() as Long).toInt()
            }

            19 -> {

                FeatureRegistry.features
                BooleanSettingsD.supplier.get()
                BooleanSettingKeyD.flag.value() as Boolean
            }

            20 -> {

                FeatureRegistry.features
                BooleanSettingsE.supplier.get()
                BooleanSettingKeyE.flag.value() as Boolean
            }

            21 -> {

                FeatureRegistry.features
                BooleanSettingsF.supplier.get()
                BooleanSettingKeyF.flag.value() as Boolean
            }

            22 -> {

                FeatureRegistry.features
                LongFlagsHolder.supplier.get()
                (LongFlags.forSettingTwentyTwo.value() as Long).toInt()
            }

            23 -> {

                FeatureRegistry.features
                BooleanFlagsHolderG.supplier.get()
                BooleanFlagsG.flag.value() as Boolean
            }

            24 -> {

                // Code 24 is the only branch that does not touch FeatureRegistry.features before
                // reading its flag.
                BooleanSettingsH.supplier.get()
                BooleanSettingKeyH.flag.value() as Boolean
            }

            25 -> {

                FeatureRegistry.features
                BooleanFlagsHolderH.supplier.get()
                BooleanFlagsH.flag.value() as Boolean
            }

            else -> {

                // This fallback serves codes 1 to 6, 26 and any other byte.
                FeatureRegistry.features
                BooleanSettingsJ.supplier.get()
                BooleanSettingKeyJ.flag.value() as Boolean
            }
        }
    }

    override fun isEnabled(eventSink: EventSink?): Boolean {
        // Always false, whatever the sink.
        return false
    }

    /**
     * Each constant's code equals its number, from 1 to 26; no two constants share a code.
     */
    public companion object {

        @JvmField
        public val SETTING_ONE: SettingKey = SettingKey(1)

        @JvmField
        public val SETTING_TWO: SettingKey = SettingKey(2)

        @JvmField
        public val SETTING_THREE: SettingKey = SettingKey(3)

        @JvmField
        public val SETTING_FOUR: SettingKey = SettingKey(4)

        @JvmField
        public val SETTING_FIVE: SettingKey = SettingKey(5)

        @JvmField
        public val SETTING_SIX: SettingKey = SettingKey(6)

        @JvmField
        public val SETTING_SEVEN: SettingKey = SettingKey(7)

        @JvmField
        public val SETTING_EIGHT: SettingKey = SettingKey(8)

        @JvmField
        public val SETTING_NINE: SettingKey = SettingKey(9)

        @JvmField
        public val SETTING_TEN: SettingKey = SettingKey(10)

        @JvmField
        public val SETTING_ELEVEN: SettingKey = SettingKey(11)

        @JvmField
        public val SETTING_TWELVE: SettingKey = SettingKey(12)

        @JvmField
        public val SETTING_THIRTEEN: SettingKey = SettingKey(13)

        @JvmField
        public val SETTING_FOURTEEN: SettingKey = SettingKey(14)

        @JvmField
        public val SETTING_FIFTEEN: SettingKey = SettingKey(15)

        @JvmField
        public val SETTING_SIXTEEN: SettingKey = SettingKey(16)

        @JvmField
        public val SETTING_SEVENTEEN: SettingKey = SettingKey(17)

        @JvmField
        public val SETTING_EIGHTEEN: SettingKey = SettingKey(18)

        @JvmField
        public val SETTING_NINETEEN: SettingKey = SettingKey(19)

        @JvmField
        public val SETTING_TWENTY: SettingKey = SettingKey(20)

        @JvmField
        public val SETTING_TWENTY_ONE: SettingKey = SettingKey(21)

        @JvmField
        public val SETTING_TWENTY_TWO: SettingKey = SettingKey(22)

        @JvmField
        public val SETTING_TWENTY_THREE: SettingKey = SettingKey(23)

        @JvmField
        public val SETTING_TWENTY_FOUR: SettingKey = SettingKey(24)

        @JvmField
        public val SETTING_TWENTY_FIVE: SettingKey = SettingKey(25)

        @JvmField
        public val SETTING_TWENTY_SIX: SettingKey = SettingKey(26)

        @JvmStatic
        public fun newCipherSuite(javaName: String): CipherSuite {
            // Unlike getOrCreateSuite, this skips the lookup and the prefix swap, so each call
            // builds a fresh suite and overwrites whatever was stored under this name.
            val cipherSuite = CipherSuite(javaName)
            val suites = CipherSuite.INSTANCES
            suites[javaName] = cipherSuite
            return cipherSuite
        }
    }
}
