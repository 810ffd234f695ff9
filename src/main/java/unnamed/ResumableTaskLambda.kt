/*
 * Runs five coroutine bodies as one hand-written state machine. The body is chosen by variant, and
 * label marks where a suspended body resumes. create copies the captured values into a fresh
 * instance, and invoke then starts it with invokeSuspend(Unit). Before each suspending call a body
 * saves its live locals in receiver, first and second, then sets label. If the callee returns
 * COROUTINE_SUSPENDED, the body returns it too. A later resume re-enters invokeSuspend and jumps
 * by label with the callee's value in result. The bodies do this work: pick and open a start URL;
 * write parsed session settings to a cache; fetch that settings JSON over HTTPS and pass it on to
 * the ResumableTaskLambda held in second; count table observers while collecting invalidations;
 * and post a worker's foreground info.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.talvovex.app.App
import com.talvovex.app.views.PreLoaderActivity
import com.talvovex.app.views.WebViewActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLConnection
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject

/**
 * Several suspend lambda bodies sharing one class; [variant] picks the body that runs:
 * 0 opens the web view from the preloader, 1 stores fetched session settings,
 * 2 fetches the settings JSON, 3 observes invalidated tables, 4 updates a worker's foreground notification.
 */
class ResumableTaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Resume point of the running body.
    @JvmField
    var label: Byte = 0

    /**
     * Fixed at construction. create, invoke and invokeSuspend all branch on it, and every value
     * other than 0 to 3 runs the worker body.
     */
    @JvmField
    val variant: Byte

    /**
     * Captured value that never changes: ApkRequest? for 0, RemoteSettings for 1, the failure
     * callback for 2, table names for 3 and a Context for 4.
     */
    @JvmField
    val third: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Holds a captured argument at start. Bodies 1 and 3 also reuse it, like receiver and second,
     * to keep locals across a suspension.
     */
    @JvmField
    var first: Any? = null

    /**
     * Set from the constructor for variants 0, 2, 3 and 4; starts null for variant 1, whose body
     * uses it only to hold locals.
     */
    @JvmField
    var second: Any? = null

    /**
     * Used by variants 2 and 4, where receiver carries a captured object (the fetcher or the
     * worker) rather than the invoke input.
     */
    constructor(receiver: Any?, first: Any?, second: Any?, third: Any?, completion: Continuation<Any?>?, variant: Byte) : super(2, completion) {
        this.variant = variant
        this.receiver = receiver
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Used by variants 0 and 3. create then stores the invoke input in receiver.
     */
    constructor(first: Any?, second: Any?, third: Any?, completion: Continuation<Any?>?, variant: Byte) : super(2, completion) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Variant 1 captures only the settings holder. receiver gets the JSON in create, and first and
     * second stay free for locals.
     */
    constructor(settings: RemoteSettings, completion: Continuation<Any?>?) : super(2, completion) {
        this.variant = 1
        this.third = settings
    }

    /**
     * Builds a new instance for every call, so each run has its own label and slots. For variants
     * 0, 1 and 3, value becomes receiver.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        return when (variant.toInt()) {
            0 -> {
                val lambda = ResumableTaskLambda(first as PreLoaderActivity, second as RemoteConfigClient, third as ApkRequest?, completion, 0)
                lambda.receiver = value
                lambda
            }
            1 -> {
                val lambda = ResumableTaskLambda(third as RemoteSettings, completion)
                lambda.receiver = value
                lambda
            }
            // value is dropped here because receiver already holds the captured fetcher.
            2 -> ResumableTaskLambda(receiver as RemoteSettingsFetcher, first as Map<*, *>, second as ResumableTaskLambda, third as MessageCallbackLambda, completion, 2)
            3 -> {
                val lambda = ResumableTaskLambda(first as InvalidationTracker, second as IntArray, third as Array<String>, completion, 3)
                lambda.receiver = value
                lambda
            }
            else -> ResumableTaskLambda(receiver as ListenableWorker, first as WorkSpec, second as WorkForegroundUpdater, third as Context, completion, 4)
        }
    }

    /**
     * Casts the input to the type each body expects: a scope, a JSONObject or a flow collector.
     * The casts fail fast on a wrong type.
     */
    override fun invoke(input: Any?, continuation: Any?): Any? {
        return when (variant.toInt()) {
            // Every variant runs its body with Unit as the initial result. That result is then
            // checked by CoroutineBridge.throwOnFailure at label 0.
            0 -> (create(input as CoroutineScope, continuation as Continuation<Any?>) as ResumableTaskLambda).invokeSuspend(Unit)
            1 -> (create(input as JSONObject, continuation as Continuation<Any?>) as ResumableTaskLambda).invokeSuspend(Unit)
            2 -> (create(input as CoroutineScope, continuation as Continuation<Any?>) as ResumableTaskLambda).invokeSuspend(Unit)
            3 -> {
                (create(input as FlowCollector<Any?>, continuation as Continuation<Any?>) as ResumableTaskLambda).invokeSuspend(Unit)
                // Body 3 never returns normally: it either suspends or throws. So once it returns,
                // the answer is COROUTINE_SUSPENDED.
                COROUTINE_SUSPENDED
            }
            else -> (create(input as CoroutineScope, continuation as Continuation<Any?>) as ResumableTaskLambda).invokeSuspend(Unit)
        }
    }

    /**
     * Every branch first reads its captured values, then dispatches on label. An unknown label
     * throws IllegalStateException.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val remoteConfig = second as RemoteConfigClient
                val activity = first as PreLoaderActivity
                val suspended = COROUTINE_SUSPENDED
                val attribution: AttributionData?
                when (label.toInt()) {
                    // Labels 0 and 1 share the tail below. The attribution step therefore runs the
                    // same way whether the await finished inline or through a resume.
                    0, 1 -> {
                        // The OneSignal decision is only waited for; its outcome, even a failure, is ignored.
                        if (label.toInt() == 0) {
                            CoroutineBridge.throwOnFailure(result)
                            try {
                                val decision = activity.oneSignalDecisionDeferred
                                // The scope in receiver is no longer needed, so it is cleared
                                // before suspending.
                                receiver = null
                                label = 1
                                // this is the completion, so a later resume re-enters with label 1
                                // and the awaited Boolean in result.
                                val awaited = (suspend { decision.await() }).startCoroutineUninterceptedOrReturn(this)
                                if (awaited === suspended) return suspended
                                awaited as Boolean
                            } catch (e: Throwable) {
                            }
                        } else {
                            try {
                                CoroutineBridge.throwOnFailure(result)
                                result as Boolean
                            } catch (e: Throwable) {
                            }
                        }
                        // If the application is not App, attribution is null and the 10-second
                        // wait is skipped.
                        val app = activity.application as? App
                        if (app == null) {
                            attribution = null
                        } else {
                            val manager = app.appsFlyerTracker
                            receiver = null
                            label = 2
                            // Waits at most 10000 ms for the tracker's data and gets null on
                            // timeout. When it suspends, the value arrives at label 2.
                            val fetched = CoroutineBridge.withTimeoutOrNull(10000L, SuspendBlockLambda(manager, null, 0), this)
                            if (fetched === suspended) return suspended
                            attribution = fetched as AttributionData?
                        }
                    }
                    2 -> {
                        CoroutineBridge.throwOnFailure(result)
                        attribution = result as AttributionData?
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                var appsFlyerUrl: String? = null
                if (attribution != null) {
                    // A null domain becomes "", which fails the blank check below, so no
                    // attribution URL is built.
                    val domain = attribution.domain?.trim() ?: ""
                    // Spaces and slashes are stripped from both ends of the path, and a blank path
                    // turns into null.
                    val path = attribution.path?.trim()?.trim('/')?.takeIf { !it.isBlank() }
                    if (!domain.isBlank() && path != null && !path.isBlank()) {
                        val trimmedDomain = domain.trim()
                        val lowered = trimmedDomain.lowercase(Locale.ROOT)
                        val uri = if (!trimmedDomain.isBlank()
                            && (lowered.startsWith("http://") || lowered.startsWith("https://"))
                        ) {
                            Uri.parse(trimmedDomain)
                        } else {
                            Uri.parse("https://" + trimmedDomain.trimStart('/'))
                        }
                        var host: String? = uri.host?.takeIf { !it.isBlank() }
                        if (host == null) {
                            // No parsable host: take the first path segment if it looks like a domain name.
                            host = trimmedDomain.trim().trimStart('/').substringBefore("/").trimEnd('/')
                            val candidate = host.trim()
                            // A candidate host must be non-empty, made only of letters, digits,
                            // dots and hyphens, and contain at least one dot.
                            if (candidate.isEmpty() || candidate.contains("://") || candidate.contains("/")
                                || candidate.contains("?") || candidate.contains("#")
                                || !Regex("^[A-Za-z0-9.-]+$").matches(candidate) || !candidate.contains(".")
                            ) {
                                host = null
                            }
                        }
                        if (host != null) {
                            // The path always ends with a slash before the query params are added.
                            appsFlyerUrl = UrlParams.append("https://$host/$path/", attribution.queryParams())
                        }
                    }
                }

                // The remote list is split on commas, trimmed, and blank items are dropped: " a,
                // ,b" gives [a, b]. The result is sent to the web view as the "data" extra.
                val data = remoteConfig.getString("talvovex_data").split(",").map { it.trim() }.filter { !it.isBlank() }
                val sharedPreferences = activity.applicationContext
                    .getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE)
                // A missing stored link reads as "", which the source choice below treats as
                // absent.
                val localUrl = sharedPreferences.getString("link", null)?.trim() ?: ""
                // The request's mainUrl wins when it is not blank; otherwise the remote config
                // value is used after trimming.
                val config = third as ApkRequest?
                val mainUrl = config?.mainUrl?.takeIf { !it.isBlank() }
                    ?: remoteConfig.getString("talvovex_main_url").trim()
                // A stored URL, once it passes isHttpUrl, takes priority over every other source
                // on each launch.
                val savedUrl = (activity.updatePrefs.prefs.getString("saved_url", "") ?: "").trim()

                val target: Pair<String, String>
                if (!savedUrl.isBlank() && PreLoaderActivity.isHttpUrl(savedUrl)) {
                    val uri = Uri.parse(savedUrl)
                    val externalId = uri.getQueryParameter("external_id")
                    val missingExternalId = externalId == null || externalId.isBlank()
                    val trackingValue = uri.getQueryParameter(activity.externalKeyLazy.value)
                    val missingTracking = trackingValue == null || trackingValue.isBlank()
                    // external_id and the tracking parameter are both present, so the stored URL
                    // is used unchanged and nothing is written.
                    if (!missingExternalId && !missingTracking) {
                        Log.d("PreLoaderActivity", "Using saved url as-is (no rebuild)")
                        target = Pair("saved_url", savedUrl)
                    } else {
                        // Fills in what is missing: external_id from installUuid, the tracking key
                        // from buildAppTag when that is not blank, and the attribution params when
                        // attribution exists.
                        var rebuilt = if (!missingExternalId) {
                            savedUrl
                        } else {
                            with(PreLoaderActivity) { savedUrl.appendOrReplaceQueryParam("external_id", activity.installUuid) }
                        }
                        if (missingTracking) {
                            val value = activity.buildAppTag().takeIf { !it.isBlank() }
                            if (value != null) {
                                rebuilt = with(PreLoaderActivity) { rebuilt.appendOrReplaceQueryParam(activity.externalKeyLazy.value, value) }
                            }
                        }
                        if (attribution != null) {
                            rebuilt = UrlParams.append(rebuilt, attribution.queryParams())
                        }
                        // Writes back only when the rebuilt URL differs, so an unchanged URL
                        // causes no prefs write.
                        if (rebuilt != savedUrl) {
                            activity.updatePrefs.saveUrl(rebuilt)
                            Log.d("PreLoaderActivity", "Legacy saved url finalized once")
                        }
                        target = Pair("saved_url_legacy", rebuilt)
                    }
                } else {
                    // Sources in order: the build URL, the stored "link", the attribution URL,
                    // then mainUrl. The first non-blank one is decorated with the attribution.
                    val source = if (!activity.buildUrl.isBlank()) {
                        Pair("fixed_url", activity.buildUrl)
                    } else if (!localUrl.isBlank()) {
                        Pair("local_url", localUrl)
                    } else if (appsFlyerUrl != null && !appsFlyerUrl.isBlank()) {
                        Pair("appsflyer_url", appsFlyerUrl)
                    } else {
                        Pair("fallback_url", mainUrl)
                    }
                    val sourceBranch = source.first
                    val fullUrl = activity.decorateUrl(source.second, attribution)
                    // The decorated URL is stored only when it is non-blank and passes isHttpUrl.
                    // An invalid URL is still carried into target and rejected below.
                    if (!fullUrl.isBlank() && PreLoaderActivity.isHttpUrl(fullUrl)) {
                        activity.updatePrefs.saveUrl(fullUrl)
                        Log.d("PreLoaderActivity", "First open \u2192 saved full url branch=$sourceBranch")
                    }
                    target = Pair(sourceBranch, fullUrl)
                }

                val branch = target.first
                val url = target.second
                // The same check guards the launch, so a stored URL and an opened URL meet the
                // same rule.
                if (!url.isBlank() && PreLoaderActivity.isHttpUrl(url)) {
                    Log.d(
                        "PreLoaderActivity",
                        "Open WebView branch=" + branch + " afData=" + (attribution != null) +
                            " url='" + PreLoaderActivity.redactUrl(url) + "' dataSize=" + data.size
                    )
                    // The preloader finishes after starting the web view, so Back does not return
                    // to it.
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("url", url)
                    intent.putExtra("data", ArrayList(data))
                    activity.startActivity(intent)
                    activity.finish()
                    return Unit
                }
                // When the URL is refused, nothing is launched and the activity stays open. The
                // logged URLs pass through redactUrl.
                Log.e(
                    "PreLoaderActivity",
                    "Refuse WebView open: empty/invalid url branch=" + branch +
                        " rcMainUrl='" + PreLoaderActivity.redactUrl(mainUrl) + "' afUrlPresent=" +
                        !(appsFlyerUrl == null || appsFlyerUrl.isBlank()) + " savedPresent=" + !savedUrl.isBlank()
                )
                return Unit
            }
            1 -> {
                // Each setting is written through a separate cache.updateConfigValue call, in a fixed
                // order. The label records which write a resume returns from.
                val cache = (third as RemoteSettings).settingsCache
                val suspended = COROUTINE_SUSPENDED
                // resumedAt keeps the label at entry. The guards below compare against it, so a
                // resume after step n does not repeat the earlier writes.
                val resumedAt = label.toInt()
                // These locals are filled from the slots on resume. Before label 1 the slots hold
                // sampling rate, timeout and cache duration; before label 2 they hold sampling
                // rate and cache duration; before label 3 they hold only the cache duration.
                var samplingRate: Double? = null
                var sessionTimeout: Int? = null
                var cacheDuration: Int? = null
                when (resumedAt) {
                    0 -> {
                        CoroutineBridge.throwOnFailure(result)
                        val json = receiver as JSONObject
                        var sessionsEnabled: Boolean? = null
                        // Without "app_quality", every value stays null, and only the default
                        // cache duration and the timestamp are written.
                        if (json.has("app_quality")) {
                            val appQuality = json.get("app_quality") as JSONObject
                            // A JSONException while reading is logged, and any values read before
                            // it are still written.
                            try {
                                sessionsEnabled = if (appQuality.has("sessions_enabled")) {
                                    appQuality.get("sessions_enabled") as Boolean
                                } else {
                                    null
                                }
                                if (appQuality.has("sampling_rate")) {
                                    samplingRate = appQuality.get("sampling_rate") as Double?
                                }
                                if (appQuality.has("session_timeout_seconds")) {
                                    sessionTimeout = appQuality.get("session_timeout_seconds") as Int?
                                }
                                if (appQuality.has("cache_duration")) {
                                    cacheDuration = appQuality.get("cache_duration") as Int?
                                }
                            } catch (e: JSONException) {
                                Log.e("SessionConfigFetcher", "Error parsing the configs remotely fetched: ", e)
                            }
                        }
                        // The enabled flag is written only when present. Its absence does not stop
                        // the later writes.
                        if (sessionsEnabled != null) {
                            receiver = samplingRate
                            first = sessionTimeout
                            second = cacheDuration
                            label = 1
                            // If the write finishes without suspending, the body falls through to
                            // the next write in the same call.
                            if (cache.updateConfigValue(SettingsCache.SESSIONS_ENABLED, sessionsEnabled, this) === suspended) return suspended
                        }
                    }
                    // Resuming after the enabled write: all three remaining values come back from
                    // the slots.
                    1 -> {
                        cacheDuration = second as Int?
                        sessionTimeout = first as Int?
                        samplingRate = receiver as Double?
                        CoroutineBridge.throwOnFailure(result)
                    }
                    2 -> {
                        cacheDuration = first as Int?
                        samplingRate = receiver as Double?
                        CoroutineBridge.throwOnFailure(result)
                    }
                    3 -> {
                        cacheDuration = receiver as Int?
                        CoroutineBridge.throwOnFailure(result)
                    }
                    // Labels 4 and 5 both follow a cache-duration write, so only the timestamp
                    // write remains.
                    4, 5 -> CoroutineBridge.throwOnFailure(result)
                    // Resume after the final timestamp write, which ends the body.
                    6 -> {
                        CoroutineBridge.throwOnFailure(result)
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The timeout write runs on a fresh entry or after the enabled write, and only
                // when a timeout was read.
                if (resumedAt <= 1 && sessionTimeout != null) {
                    receiver = samplingRate
                    first = cacheDuration
                    second = null
                    label = 2
                    if (cache.updateConfigValue(SettingsCache.SESSION_RESTART_TIMEOUT, sessionTimeout, this) === suspended) return suspended
                }
                // The sampling-rate write is skipped when resuming from label 3 or later.
                if (resumedAt <= 2 && samplingRate != null) {
                    receiver = cacheDuration
                    first = null
                    second = null
                    label = 3
                    if (cache.updateConfigValue(SettingsCache.SAMPLING_RATE, samplingRate, this) === suspended) return suspended
                }
                // The cache duration is always written when this step is reached, either the sent
                // value or a default. Labels 4 and 5 only mark which branch suspended.
                if (resumedAt <= 3) {
                    receiver = null
                    first = null
                    second = null
                    if (cacheDuration != null) {
                        label = 4
                        if (cache.updateConfigValue(SettingsCache.CACHE_DURATION_SECONDS, cacheDuration, this) === suspended) return suspended
                    } else {
                        // No cache duration sent: keep settings for one day.
                        label = 5
                        if (cache.updateConfigValue(SettingsCache.CACHE_DURATION_SECONDS, 86400, this) === suspended) return suspended
                    }
                }
                // The update time is written after the other settings, using
                // System.currentTimeMillis.
                receiver = null
                first = null
                second = null
                label = 6
                if (cache.updateConfigValue(SettingsCache.CACHE_UPDATED_TIME, System.currentTimeMillis(), this) === suspended) return suspended
                return Unit
            }
            // An Exception during the request, a throw from either callback while it runs inline,
            // or a failed resume at label 1 or 2 becomes a message for onFailure. A failure at
            // label 3 propagates instead.
            2 -> {
                val onFailure = third as MessageCallbackLambda
                val suspended = COROUTINE_SUSPENDED
                val failure: Exception = when (label.toInt()) {
                    0 -> {
                        CoroutineBridge.throwOnFailure(result)
                        try {
                            // settingsUrl must open an HTTPS connection. Any other connection type
                            // fails the cast, and that failure is caught below and reported.
                            val connection: URLConnection = (receiver as RemoteSettingsFetcher).settingsUrl().openConnection()
                            val httpsConnection = connection as HttpsURLConnection
                            httpsConnection.requestMethod = "GET"
                            httpsConnection.setRequestProperty("Accept", "application/json")
                            // Every map entry becomes a request header, and keys and values must
                            // be Strings.
                            for ((key, value) in (first as Map<*, *>).entries) {
                                httpsConnection.setRequestProperty(key as String, value as String)
                            }
                            val responseCode = httpsConnection.responseCode
                            // Only 200 counts as success. For example, 204 calls onFailure with
                            // "Bad response code: 204".
                            if (responseCode == 200) {
                                val inputStream = httpsConnection.inputStream
                                // Lines are joined without separators, which keeps JSON valid
                                // because newlines are only whitespace there. Both streams are
                                // closed even when reading fails.
                                val reader = BufferedReader(InputStreamReader(inputStream))
                                val builder = StringBuilder()
                                try {
                                    while (true) {
                                        val line = reader.readLine() ?: break
                                        builder.append(line)
                                    }
                                } finally {
                                    reader.close()
                                    inputStream.close()
                                }
                                // A body that is not a JSON object throws JSONException, which
                                // becomes a failure message.
                                val json = JSONObject(builder.toString())
                                label = 1
                                // The parsed object goes to the success callback with this as its
                                // continuation, and a later resume lands on label 1.
                                if ((second as ResumableTaskLambda).invoke(json, this) === suspended) return suspended
                            } else {
                                label = 2
                                if (onFailure.invoke("Bad response code: $responseCode", this) === suspended) {
                                    return suspended
                                }
                            }
                            // Reached when the success or failure callback finishes inline, which
                            // ends the body.
                            return Unit
                        } catch (e: Exception) {
                            e
                        }
                    }
                    // Resume after either callback: success ends the body, and a failure result is
                    // reported through onFailure below.
                    1, 2 -> {
                        try {
                            CoroutineBridge.throwOnFailure(result)
                            return Unit
                        } catch (e: Exception) {
                            e
                        }
                    }
                    // Resume after the failure report itself. A failure here is rethrown, so
                    // onFailure is not called again.
                    3 -> {
                        CoroutineBridge.throwOnFailure(result)
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Uses toString when the exception has no message.
                val message = failure.message ?: failure.toString()
                label = 3
                if (onFailure.invoke(message, this) === suspended) return suspended
                return Unit
            }
            3 -> {
                val tableIds = second as IntArray
                val tracker = first as InvalidationTracker
                val suspended = COROUTINE_SUSPENDED
                val resumedAt = label.toInt()
                // Labels above 3 are invalid for this body.
                if (resumedAt > 3) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Label 3 means the collection below resumed. Its failure is caught, and a normal
                // result is turned into NothingValueException, so every path reaches the count
                // release and then throws.
                val failure: Throwable = if (resumedAt == 3) {
                    try {
                        CoroutineBridge.throwOnFailure(result)
                        throw NothingValueException(0)
                    } catch (e: Throwable) {
                        e
                    }
                } else {
                    var collector: FlowCollector<Any?>? = null
                    var syncContext: Any? = null
                    var syncTriggers = false
                    when (resumedAt) {
                        0 -> {
                            CoroutineBridge.throwOnFailure(result)
                            collector = receiver as FlowCollector<Any?>
                            // Count one more observer per table; the first one makes the triggers need syncing.
                            val states = tracker.observedTableStates
                            val lock = states.lock
                            lock.lock()
                            var needsSync = false
                            try {
                                for (tableId in tableIds) {
                                    // The check uses the value before the increment. With ids [2,
                                    // 5] and counts [0, 3], table 2 becomes 1 and sets needsSync,
                                    // while table 5 becomes 4.
                                    if (states.tableObserversCount[tableId]++ == 0L) {
                                        states.needsSync = true
                                        needsSync = true
                                    }
                                }
                            } finally {
                                lock.unlock()
                            }
                            // Only a table that gained its first observer leads to fetching the
                            // database context and running the sync block in it.
                            if (needsSync) {
                                receiver = collector
                                label = 1
                                syncContext = RoomCoroutineContext.get(tracker.database, this)
                                if (syncContext === suspended) return suspended
                                syncTriggers = true
                            }
                        }
                        // Resume after the context fetch: the context arrives as result, and the
                        // sync still has to run.
                        1 -> {
                            collector = receiver as FlowCollector<Any?>
                            CoroutineBridge.throwOnFailure(result)
                            syncContext = result
                            syncTriggers = true
                        }
                        // Resume after the sync block, so the body goes straight to collection.
                        2 -> {
                            collector = receiver as FlowCollector<Any?>
                            CoroutineBridge.throwOnFailure(result)
                        }
                    }
                    if (syncTriggers) {
                        receiver = collector
                        label = 2
                        if (CoroutineBridge.withContext(syncContext as CoroutineContext, SuspendBlockLambda(tracker, null, 6), this) === suspended) {
                            return suspended
                        }
                    }
                    try {
                        // Each invalidation is passed to this collector, together with the
                        // observed ids, the table names and a fresh IntRef.
                        val changeCollector = InvalidatedTablesCollector(Ref.IntRef(), collector, third as Array<String>, tableIds)
                        receiver = null
                        label = 3
                        // The value returned by collect is not used. A throw from collect is
                        // caught below and leads to the count release.
                        tracker.invalidationFlow.collect(changeCollector, this)
                        return suspended
                    } catch (e: Throwable) {
                        e
                    }
                }
                // Collection ended: release the observer counts taken above.
                val states = tracker.observedTableStates
                val lock = states.lock
                lock.lock()
                try {
                    for (tableId in tableIds) {
                        if (states.tableObserversCount[tableId]-- == 1L) {
                            states.needsSync = true
                        }
                    }
                } finally {
                    lock.unlock()
                }
                // The caught failure always escapes, so the flow ends with the collection's error
                // or cancellation.
                throw failure
            }
            else -> {
                // The class name is read up front for the log line and the error message below.
                val workerClassName = (first as WorkSpec).workerClassName
                val worker = receiver as ListenableWorker
                val suspended = COROUTINE_SUSPENDED
                val foregroundInfo: Any?
                when (label.toInt()) {
                    0 -> {
                        CoroutineBridge.throwOnFailure(result)
                        val foregroundInfoAsync = worker.foregroundInfoAsync
                        label = 1
                        // Waits for the worker's foreground info with FutureAwait.awaitWithin; a
                        // later resume lands on label 1.
                        foregroundInfo = FutureAwait.awaitWithin(foregroundInfoAsync, worker, this)
                        if (foregroundInfo === suspended) return suspended
                    }
                    1 -> {
                        CoroutineBridge.throwOnFailure(result)
                        foregroundInfo = result
                    }
                    // Resume after the foreground update: the awaited future's value is the body's
                    // result.
                    2 -> {
                        CoroutineBridge.throwOnFailure(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A worker that gives null foreground info makes the body fail with
                // IllegalStateException naming its class.
                val info = foregroundInfo as ForegroundInfo?
                    ?: throw IllegalStateException(
                        "Worker was marked important ($workerClassName) but did not provide ForegroundInfo"
                    )
                Logger.get().debug(WorkForegroundUpdater.TAG, "Updating notification for $workerClassName")
                val updater = second as WorkForegroundUpdater
                val context = third as Context
                val id: UUID = worker.id
                // The SetForegroundTask runs on the updater's serial executor and is exposed as a
                // future through CallbackToFutureAdapter.
                val executor = updater.taskExecutor.serialTaskExecutor
                val task = SetForegroundTask(updater, id, info, context)
                val future = CallbackToFutureAdapter.getFuture(FutureResolver(executor, "setForegroundAsync", task, 5))
                label = 2
                // Returns either COROUTINE_SUSPENDED or the future's value as it is; a suspended
                // await resumes at label 2.
                return FutureAwait.await(future, this)
            }
        }
    }
}
