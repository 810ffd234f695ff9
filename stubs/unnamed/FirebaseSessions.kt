// Stands in for Firebase Sessions' settings (not served): the settings cache the fetched values
// are stored in, its keys, the settings holder, the fetcher's endpoint and its failure callback.
package unnamed

import java.net.URL
import java.util.Collections
import kotlin.coroutines.Continuation

/** Stores each setting it is given; [keys] are in the order first stored. */
class SettingsCache {
    private val values = Collections.synchronizedMap(LinkedHashMap<String, Any>())

    val keys: List<String>
        get() = synchronized(values) { values.keys.toList() }

    /** Stores [value] under [key]; resumes at once. */
    fun b(key: String, value: Any, continuation: Continuation<Any?>): Any? {
        values[key] = value
        return Unit
    }

    operator fun get(key: String): Any? = values[key]
}

/** The remote settings: [c] is their cache. */
class a91(@JvmField val c: SettingsCache = SettingsCache())

/** The settings keys. */
object df1 {
    @JvmField val c = "sessions_enabled"
    @JvmField val d = "sampling_rate"
    @JvmField val e = "session_timeout"
    @JvmField val f = "cache_duration"
    @JvmField val g = "cache_updated_at"
}

/** The settings fetcher for app [appId] at [baseUrl]; [G] is the settings URL. */
class o7(private val baseUrl: String, private val appId: String) {
    fun G(): URL = URL("$baseUrl/apps/$appId/settings")
}

/** A suspend callback taking a message. */
class MessageCallbackLambda(private val block: suspend (String) -> Unit) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(message: Any?, continuation: Any?): Any? =
        (block as Function2<Any?, Any?, Any?>).invoke(message, continuation)
}
