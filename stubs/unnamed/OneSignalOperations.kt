// Stands in for the OneSignal SDK's operation model (not served): the operation base with its
// property store, the subscription enums, the comparison type and the local-id test.
package unnamed

enum class SubscriptionType { PUSH, EMAIL, SMS }

enum class SubscriptionStatus { SUBSCRIBED, NO_PERMISSION, UNSUBSCRIBE }

enum class ModelComparisonType { CREATE, ALTER }

object LocalIdChecker {
    @JvmStatic
    fun isLocalId(id: String): Boolean = id.startsWith("local-")
}

/** An operation named [name]; its properties live in a store keyed by property name. */
abstract class SubscriptionModel(name: String) {
    private val properties = LinkedHashMap<String, Any?>()

    init {
        properties["name"] = name
    }

    val name: String
        get() = getStringProperty("name")

    abstract val groupComparisonType: ModelComparisonType
    abstract val createComparisonKey: String
    abstract val modifyComparisonKey: String
    abstract val applyToRecordId: String
    abstract val canStartExecute: Boolean

    abstract fun translateIds(map: Map<String, String>)

    protected fun getStringProperty(name: String): String = properties[name] as String

    protected fun setStringProperty(name: String, value: String) {
        properties[name] = value
    }

    protected fun getBooleanProperty(name: String): Boolean = properties[name] as Boolean

    protected fun setBooleanProperty(name: String, value: Boolean) {
        properties[name] = value
    }

    protected fun getOptAnyProperty(name: String): Any? = properties[name]

    /** Stores [value] under [name]; [tag] and [forceChange] describe the change. */
    protected fun setOptAnyProperty(name: String, value: Any?, tag: String, forceChange: Boolean) {
        properties[name] = value
    }
}
