package unnamed

/** The update settings read from remote config (`talvovex_*` keys). */
data class ApkRequest(
    @JvmField val latestVersionCode: Int,
    @JvmField val apkUrl: String,
    @JvmField val force: Boolean,
    @JvmField val remindAfterDays: Int,
    @JvmField val mainUrl: String,
    @JvmField val resetDomains: Boolean,
    @JvmField val showCloseButton: Boolean,
    @JvmField val showSkipButton: Boolean,
    @JvmField val titleText: String,
    @JvmField val descriptionText: String,
    @JvmField val primaryBtnText: String,
    @JvmField val secondaryBtnText: String
)
