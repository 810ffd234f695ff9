package unnamed

/** AppsFlyer conversion data the launch URL is built from: host, path and query parameters. */
data class AttributionData(
    @JvmField val domain: String?,
    @JvmField val path: String?,
    @JvmField val params: Map<String, String>
) {
    fun queryParams(): Map<String, String> = params

    companion object {
        /** Reads the SDK's conversion map: "domain", "path", and every other value as a parameter. */
        @JvmStatic
        fun fromConversion(data: Map<String, Any?>): AttributionData {
            val domain = data["domain"]?.toString()
            val path = data["path"]?.toString()
            val params = LinkedHashMap<String, String>()
            for ((k, v) in data) {
                if (k == "domain" || k == "path" || v == null) continue
                val s = v.toString()
                if (s.isNotBlank() && s != "null") params[k] = s
            }
            return AttributionData(domain, path, params)
        }
    }
}
