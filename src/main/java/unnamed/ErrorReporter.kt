package unnamed

import android.util.Log

/** Reports a misuse or an error by logging its message and returns, so that the caller goes on (ValueKind then returns null). */
object ErrorReporter {
    @JvmStatic
    fun reportMisuse(message: String) {
        Log.e("ErrorReporter", message)
    }

    @JvmStatic
    fun reportError(message: String) {
        Log.e("ErrorReporter", message)
    }
}
