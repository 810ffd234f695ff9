package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend block of several bodies; variant picks the body:
 * 0 = waits for the attribution data of the AppsFlyerHelper target (null when there is none),
 * 6 = syncs the invalidation triggers of the tracker target.
 */
class SuspendBlockLambda(
    private val target: Any?,
    private val completion: Continuation<*>?,
    private val variant: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (variant) {
        0 -> (target as AppsFlyerHelper).resultSignal.await()
        else -> (target as InvalidationTracker).syncTriggers()
    }
}
