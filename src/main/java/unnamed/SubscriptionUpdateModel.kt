/*
 * Stores the fields of a subscription update as named properties in the base model, with the base
 * constructor given the operation name "update-subscription". The full constructor first calls the
 * empty one and then writes each field through the private setters. Comparison keys group changes
 * by app and user, or narrow them to one subscription. translateIds swaps ids through a map, and
 * canStartExecute is false while either id is still local.
 */
package unnamed

class SubscriptionUpdateModel : SubscriptionModel {
    constructor() : super("update-subscription")

    constructor(
        appId: String,
        onesignalId: String,
        subscriptionId: String,
        type: SubscriptionType,
        enabled: Boolean,
        address: String,
        status: SubscriptionStatus
    ) : this() {
        this.appId = appId
        this.onesignalId = onesignalId
        this.subscriptionId = subscriptionId
        this.type = type
        this.enabled = enabled
        this.address = address
        this.status = status
    }

    override val groupComparisonType: ModelComparisonType
        get() = ModelComparisonType.ALTER

    /**
     * With appId "a" and onesignalId "u", this key is "a.User.u"; the modify key below adds
     * ".Subscription.s" for subscriptionId "s".
     */
    override val createComparisonKey: String
        get() = "$appId.User.$onesignalId"

    override val modifyComparisonKey: String
        get() = "$appId.User.$onesignalId.Subscription.$subscriptionId"

    /**
     * Changes are applied to the record whose id is the subscription id.
     */
    override val applyToRecordId: String
        get() = subscriptionId

    var appId: String
        get() = getStringProperty("appId")
        private set(value) = setStringProperty("appId", value)

    var onesignalId: String
        get() = getStringProperty("onesignalId")
        private set(value) = setStringProperty("onesignalId", value)

    var subscriptionId: String
        get() = getStringProperty("subscriptionId")
        private set(value) = setStringProperty("subscriptionId", value)

    var enabled: Boolean
        get() = getBooleanProperty("enabled")
        private set(value) = setBooleanProperty("enabled", value)

    var address: String
        get() = getStringProperty("address")
        private set(value) = setStringProperty("address", value)

    var type: SubscriptionType
        get() {
            // Stored either as the enum itself or as its name.
            val value = getOptAnyProperty("type")
            val result = when (value) {
                null -> null
                is SubscriptionType -> value
                is String -> SubscriptionType.valueOf(value)
                else -> value as SubscriptionType
            }
            return result as SubscriptionType
        }
        private set(value) {
            // The enum is saved by name, so the getter reads it back through its String branch.
            setOptAnyProperty("type", value?.toString(), "NORMAL", false)
        }

    var status: SubscriptionStatus
        get() {
            // Stored either as the enum itself or as its name.
            val value = getOptAnyProperty("status")
            val result = when (value) {
                null -> null
                is SubscriptionStatus -> value
                is String -> SubscriptionStatus.valueOf(value)
                else -> value as SubscriptionStatus
            }
            return result as SubscriptionStatus
        }
        private set(value) {
            setOptAnyProperty("status", value?.toString(), "NORMAL", false)
        }

    /**
     * Lookups use the current id values as keys. Ids with no entry in the map are left unchanged.
     */
    override fun translateIds(map: Map<String, String>) {
        if (map.containsKey(onesignalId)) {
            onesignalId = map[onesignalId] as String
        }

        if (map.containsKey(subscriptionId)) {
            subscriptionId = map[subscriptionId] as String
        }
    }

    override val canStartExecute: Boolean
        get() = !LocalIdChecker.isLocalId(onesignalId) && !LocalIdChecker.isLocalId(subscriptionId)
}
