package unnamed

import android.content.Context
import com.talvovex.app.views.PreLoaderActivity
import java.util.concurrent.TimeUnit

/**
 * The preloader's lazily read values; kind picks the value:
 * 0 its preferences (APP_PREFS, shared with App), 1 the push app id, 2 the build url,
 * 3 the app tag, 4 the name of the query parameter that carries the tag,
 * 5 the push registration bound to those preferences.
 */
class DeferredValueFactory<T>(
    private val activity: PreLoaderActivity,
    private val kind: Int
) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T {
        val value: Any? = when (kind) {
            0 -> activity.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
            1 -> FileNameUtils.getConfig(activity).appId
            2 -> FileNameUtils.getConfig(activity).buildUrl
            3 -> FileNameUtils.getConfig(activity).appTag
            4 -> FileNameUtils.getConfig(activity).tagParam
            else -> PushRegistration(activity, activity.prefs)
        }
        return value as T
    }
}

/** Factories of shared objects; kind 4 is the HTTP client of the APK link check. */
class DefaultFactory(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        else -> okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
