package unnamed

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

/** Hands AppsFlyer's conversion data to [helper]: the data on success, null on any failure. */
class AppsFlyerInitCallback(private val helper: AppsFlyerHelper) : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(data: MutableMap<String, Any?>?) {
        Log.d("AppsFlyerAttribution", "conversion data: ${data?.keys}")
        helper.resultSignal.complete(data?.let { AttributionData.fromConversion(it) })
    }

    override fun onConversionDataFail(error: String?) {
        Log.w("AppsFlyerAttribution", "conversion data failed: $error")
        helper.resultSignal.complete(null)
    }

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
        Log.d("AppsFlyerAttribution", "app open attribution: ${data?.keys}")
    }

    override fun onAttributionFailure(error: String?) {
        Log.w("AppsFlyerAttribution", "attribution failed: $error")
        helper.resultSignal.complete(null)
    }
}
