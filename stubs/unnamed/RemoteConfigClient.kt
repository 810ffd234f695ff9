// Stands in for the Firebase Remote Config SDK (FirebaseRemoteConfig and the internals the app's
// inlined fetchAndActivate() reaches: fetch handler, metadata client, fetched-config cache, the
// fetch and activate steps) and for its server, which are not served. Values are fetched over
// HTTP as a JSON object of the keys (or {"entries": {...}}) from the URL in the stand-in's own
// setting, RemoteConfigClient.serverUrl (system property "remote_config.url" by default).
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** A set of fetched values and the time they were fetched. */
class ConfigContainer(@JvmField val values: Map<String, String>, @JvmField val fetchTimeMillis: Long) {
    fun toJson(): String = JSONObject().put("values", JSONObject(values)).put("fetch_time", fetchTimeMillis).toString()

    companion object {
        @JvmStatic
        fun fromJson(s: String?): ConfigContainer? {
            if (s.isNullOrBlank()) return null
            val o = JSONObject(s)
            return ConfigContainer(toMap(o.getJSONObject("values")), o.getLong("fetch_time"))
        }

        @JvmStatic
        fun toMap(o: JSONObject): Map<String, String> {
            val m = LinkedHashMap<String, String>()
            for (k in o.keys()) m[k] = o.get(k).toString()
            return m
        }
    }
}

/** Remote config settings. */
class ConfigSettings {
    @JvmField
    var minimumFetchIntervalInSeconds: Long = 43200L
}

/** Fetch metadata (the minimum fetch interval) in its own preferences. */
class MetadataClient(@JvmField val preferences: SharedPreferences)

/** The last fetched values, not yet activated. */
class CacheClient(private val prefs: SharedPreferences) {
    fun get(): Task<ConfigContainer?> = Tasks.forResult(ConfigContainer.fromJson(prefs.getString("fetched", null)))

    fun put(c: ConfigContainer) {
        prefs.edit().putString("fetched", c.toJson()).commit()
    }
}

/** Fetches from the server; holds the collaborators of a fetch. */
class FetchHandler(
    @JvmField val metadataClient: MetadataClient,
    @JvmField val customHeaders: HashMap<String, String>,
    @JvmField val cacheClient: CacheClient,
    @JvmField val executor: Executor
) {
    private val http = OkHttpClient()

    /** GETs the values from [RemoteConfigClient.serverUrl] with [headers]. */
    fun fetchFromServer(headers: Map<String, String>): ConfigContainer {
        val url = RemoteConfigClient.serverUrl
        if (url.isNullOrBlank()) throw IOException("remote config server url is not set")
        val b = Request.Builder().url(url)
        for ((k, v) in headers) b.header(k, v)
        http.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("remote config fetch failed: HTTP " + r.code)
            val body = JSONObject(r.body?.string().orEmpty())
            val entries = body.optJSONObject("entries") ?: body
            return ConfigContainer(ConfigContainer.toMap(entries), System.currentTimeMillis())
        }
    }
}

/**
 * The fetch step: keeps the cached values while they are younger than [intervalSeconds],
 * otherwise fetches from the server and caches the result.
 */
class FetchTaskContinuation(
    private val handler: FetchHandler,
    private val intervalSeconds: Long,
    private val headers: Map<String, String>
) : Continuation<ConfigContainer?, Task<ConfigContainer>> {
    override fun then(task: Task<ConfigContainer?>): Task<ConfigContainer> {
        val cached = if (task.isSuccessful) task.result else null
        if (cached != null && System.currentTimeMillis() - cached.fetchTimeMillis < intervalSeconds * 1000L) {
            return Tasks.forResult(cached)
        }
        return try {
            val fetched = handler.fetchFromServer(headers)
            handler.cacheClient.put(fetched)
            Tasks.forResult(fetched)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

/** The activate step after a fetch. */
class ConfigTaskContinuation(private val client: RemoteConfigClient) : SuccessContinuation<Any?, Boolean> {
    override fun then(ignored: Any?): Task<Boolean> = client.activate()
}

/** Runs a task step on the calling thread. */
enum class DirectExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}

/** Callable steps of the config client; kind 2 stores the settings. */
class RemoteConfigListener(
    private val client: RemoteConfigClient,
    private val settings: ConfigSettings,
    private val kind: Int
) : Callable<Void?> {
    override fun call(): Void? {
        when (kind) {
            else -> client.setConfigSettings(settings)
        }
        return null
    }
}

class RemoteConfigClient private constructor(private val context: Context) {

    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "remote-config").apply { isDaemon = true } }

    @JvmField
    val fetchHandler: FetchHandler = FetchHandler(
        MetadataClient(context.getSharedPreferences("frc_metadata", Context.MODE_PRIVATE)),
        HashMap(),
        CacheClient(context.getSharedPreferences("frc_fetched", Context.MODE_PRIVATE)),
        executor
    )

    private val activePrefs = context.getSharedPreferences("frc_activated", Context.MODE_PRIVATE)

    @Volatile
    private var active: ConfigContainer? = ConfigContainer.fromJson(activePrefs.getString("activated", null))

    fun setConfigSettings(settings: ConfigSettings) {
        fetchHandler.metadataClient.preferences.edit()
            .putLong("minimum_fetch_interval_in_seconds", settings.minimumFetchIntervalInSeconds).commit()
    }

    /** Makes the last fetched values the active ones; true when they were newer. */
    fun activate(): Task<Boolean> = fetchHandler.cacheClient.get().continueWith(executor) { t ->
        val fetched = t.result
        val current = active
        if (fetched == null || (current != null && fetched.fetchTimeMillis <= current.fetchTimeMillis)) {
            false
        } else {
            activePrefs.edit().putString("activated", fetched.toJson()).commit()
            active = fetched
            true
        }
    }

    private fun raw(key: String): String? = active?.values?.get(key)

    fun getString(key: String): String = raw(key) ?: ""

    fun getBoolean(key: String): Boolean =
        raw(key)?.trim()?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getNumber(key: String): Long {
        val s = raw(key)?.trim() ?: return 0L
        return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong() ?: 0L
    }

    companion object {
        /** The stand-in server's URL (its own setting); unset: system property "remote_config.url". */
        @JvmStatic
        var serverUrl: String? = null
            get() = field ?: System.getProperty("remote_config.url")

        private var instance: RemoteConfigClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): RemoteConfigClient {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            val current = instance
            if (current != null && current.context === app) return current
            return RemoteConfigClient(app).also { instance = it }
        }
    }
}
