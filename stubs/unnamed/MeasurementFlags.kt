// Stands in for the measurement SDK's flag store (not served): typed flags with defaults, whose
// values a caller can set, the registry that lists them, and the holders that supply each group.
package unnamed

import java.util.function.Supplier

/** One flag: its name and current value (Long, String or Boolean). */
class Flag(val name: String, @Volatile var value: Any) {
    init {
        FeatureRegistry.features[name] = this
    }

    fun value(): Any = value
}

/** Every flag by name. */
object FeatureRegistry {
    @JvmField
    val features: MutableMap<String, Flag> = java.util.concurrent.ConcurrentHashMap()

    val registry: MutableMap<String, Flag>
        get() = features
}

/** A group of flags; [supplier] (also [holder]) supplies the group. */
open class FlagGroup {
    @JvmField
    val supplier: Supplier<FlagGroup> = Supplier { this }

    val holder: Supplier<FlagGroup>
        get() = supplier
}

object LongFlags : FlagGroup() {
    @JvmField val forSettingSeven = Flag("measurement.setting_7", 0L)
    @JvmField val forSettingEight = Flag("measurement.setting_8", 0L)
    @JvmField val forSettingNine = Flag("measurement.setting_9", 0L)
    @JvmField val forSettingTen = Flag("measurement.setting_10", 0L)
    @JvmField val forSettingEleven = Flag("measurement.setting_11", 0L)
    @JvmField val forSettingTwelve = Flag("measurement.setting_12", 0L)
    @JvmField val forSettingThirteen = Flag("measurement.setting_13", 0L)
    @JvmField val forSettingFourteen = Flag("measurement.setting_14", "")
    @JvmField val forSettingEighteen = Flag("measurement.setting_18", 0L)
    @JvmField val forSettingTwentyTwo = Flag("measurement.setting_22", 0L)
    @JvmField val flag7 = Flag("measurement.kind_7", 0L)
    @JvmField val flag8 = Flag("measurement.kind_8", 0L)
    @JvmField val flag9 = Flag("measurement.kind_9", 0L)
    @JvmField val flag10 = Flag("measurement.kind_10", 0L)
    @JvmField val flag13 = Flag("measurement.kind_13", 0L)
    @JvmField val flag14 = Flag("measurement.kind_14", 0L)
    @JvmField val flag15 = Flag("measurement.kind_15", "")
    @JvmField val flag20 = Flag("measurement.kind_20", 0L)
}

object LongFlagsHolder : FlagGroup()

object ConfigFlags : FlagGroup() {
    @JvmField val flag11 = Flag("measurement.config.kind_11", "")
    @JvmField val flag12 = Flag("measurement.config.kind_12", 0L)
}

object ConfigFlagsHolder : FlagGroup()

/** A group holding one Boolean flag named [name]. */
open class BooleanFlagGroup(name: String) : FlagGroup() {
    @JvmField
    val flag = Flag(name, false)
}

object BooleanSettingsA : FlagGroup()
object BooleanSettingsC : FlagGroup()
object BooleanSettingsD : FlagGroup()
object BooleanSettingsE : FlagGroup()
object BooleanSettingsF : FlagGroup()
object BooleanSettingsH : FlagGroup()
object BooleanSettingsJ : FlagGroup()
object BooleanSettingKeyA : BooleanFlagGroup("measurement.setting_15")
object BooleanSettingKeyC : BooleanFlagGroup("measurement.setting_17")
object BooleanSettingKeyD : BooleanFlagGroup("measurement.setting_19")
object BooleanSettingKeyE : BooleanFlagGroup("measurement.setting_20")
object BooleanSettingKeyF : BooleanFlagGroup("measurement.setting_21")
object BooleanSettingKeyH : BooleanFlagGroup("measurement.setting_24")
object BooleanSettingKeyJ : BooleanFlagGroup("measurement.setting_26")

object BooleanFlagsHolderA : FlagGroup()
object BooleanFlagsHolderB : FlagGroup()
object BooleanFlagsHolderC : FlagGroup()
object BooleanFlagsHolderD : FlagGroup()
object BooleanFlagsHolderE : FlagGroup()
object BooleanFlagsHolderF : FlagGroup()
object BooleanFlagsHolderG : FlagGroup()
object BooleanFlagsHolderH : FlagGroup()
object BooleanFlagsA : FlagGroup() { @JvmField val flag16 = Flag("measurement.kind_16", false) }
object BooleanFlagsB : BooleanFlagGroup("measurement.setting_16") { @JvmField val flag17 = Flag("measurement.kind_17", false) }
object BooleanFlagsC : FlagGroup() { @JvmField val flag18 = Flag("measurement.kind_18", false) }
object BooleanFlagsD : FlagGroup() { @JvmField val flag19 = Flag("measurement.kind_19", false) }
object BooleanFlagsE : FlagGroup() { @JvmField val flag21 = Flag("measurement.kind_21", false) }
object BooleanFlagsF : FlagGroup() { @JvmField val flag22 = Flag("measurement.kind_22", false) }
object BooleanFlagsG : BooleanFlagGroup("measurement.setting_23") {
    @JvmField val flag23 = Flag("measurement.kind_23", false)
    @JvmField val flag24 = Flag("measurement.kind_24", false)
}
object BooleanFlagsH : BooleanFlagGroup("measurement.setting_25") {
    @JvmField val flag25 = Flag("measurement.kind_25", false)
    @JvmField val flag26 = Flag("measurement.kind_26", false)
}
