package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchIn

/**
 * Coroutine helpers.
 * launch: kotlinx's launch in its defaults form (mask bit 1: default context, bit 2: default
 * start), for callers that hand a suspend-lambda object (a Function2 of receiver and
 * continuation) instead of a lambda.
 */
object CoroutineLauncher {

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: Any,
        mask: Int
    ): Job = scope.launchIn(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!,
        block as suspend CoroutineScope.() -> Unit
    )

    /** The number of rows the connection's last statement changed. */
    @JvmStatic
    fun updatedRowCount(connection: StatementPreparer): Int =
        connection.prepare("SELECT changes()").use { it.execute(); it.getLong(0).toInt() }
}
