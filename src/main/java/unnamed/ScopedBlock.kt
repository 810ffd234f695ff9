package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/** Runs [block] in the receiver scope and completes [deferred] with its value or its failure. */
class ScopedBlock(
    private val deferred: CompletableDeferred<Any?>,
    private val block: Function2<*, *, *>,
    private val completion: Continuation<*>?,
    private val variant: Byte
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            deferred.complete((block as suspend CoroutineScope.() -> Any?).invoke(scope))
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
        }
    }
}

/** Waits for [deferred] and returns its value. */
class AwaitBlock(
    private val deferred: CompletableDeferred<Any?>,
    private val completion: Continuation<*>?,
    private val variant: Byte
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = deferred.await()
}

/** A launched coroutine in [context]; a failure goes to the context's exception handler. */
@OptIn(InternalCoroutinesApi::class)
class LaunchedCoroutine(context: CoroutineContext, active: Boolean) :
    AbstractCoroutine<Unit>(context, true, active) {
    override fun handleJobException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        return true
    }
}
