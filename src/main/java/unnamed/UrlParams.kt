package unnamed

import android.net.Uri

/** Adds query parameters to a URL. */
object UrlParams {
    /** [url] with each of [params] set (an existing parameter of the same name is replaced). */
    @JvmStatic
    fun append(url: String, params: Map<String, String>): String {
        if (params.isEmpty() || url.isBlank()) return url
        val uri = Uri.parse(url)
        val b = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (params.containsKey(name)) continue
            for (v in uri.getQueryParameters(name)) b.appendQueryParameter(name, v)
        }
        for ((k, v) in params) b.appendQueryParameter(k, v)
        return b.build().toString()
    }
}
