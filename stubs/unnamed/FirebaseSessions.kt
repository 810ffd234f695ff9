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
    fun updateConfigValue(key: String, value: Any, continuation: Continuation<Any?>): Any? {
        values[key] = value
        return Unit
    }

    operator fun get(key: String): Any? = values[key]

    /** The settings keys. */
    companion object {
        @JvmField val SESSIONS_ENABLED = "sessions_enabled"
        @JvmField val SAMPLING_RATE = "sampling_rate"
        @JvmField val SESSION_RESTART_TIMEOUT = "session_timeout"
        @JvmField val CACHE_DURATION_SECONDS = "cache_duration"
        @JvmField val CACHE_UPDATED_TIME = "cache_updated_at"
    }
}

/** The remote settings and their cache. */
class RemoteSettings(@JvmField val settingsCache: SettingsCache = SettingsCache())

/** The settings fetcher for app [appId] at [baseUrl]. */
class RemoteSettingsFetcher(private val baseUrl: String, private val appId: String) {
    fun settingsUrl(): URL = URL("$baseUrl/apps/$appId/settings")
}

/** A suspend callback taking a message. */
class MessageCallbackLambda(private val block: suspend (String) -> Unit) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(message: Any?, continuation: Any?): Any? =
        (block as Function2<Any?, Any?, Any?>).invoke(message, continuation)
}
