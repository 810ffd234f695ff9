package unnamed

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** API 33 back-invoked callback creation and (un)registration. */
object BackInvokedApi33 {
    fun createCallback(invoked: () -> Unit): OnBackInvokedCallback =
        OnBackInvokedCallback { invoked() }

    fun registerCallback(dispatcher: OnBackInvokedDispatcher, priority: Int, callback: OnBackInvokedCallback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback)
    }

    fun unregisterCallback(dispatcher: OnBackInvokedDispatcher, callback: OnBackInvokedCallback) {
        dispatcher.unregisterOnBackInvokedCallback(callback)
    }
}
